/*
 * Declares an empty singleton object that holds no state or behavior.
 */
package com.ObviMex.debug

object TestUser
