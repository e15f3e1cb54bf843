// Stand-in for Google Play services tasks (com.google.android.gms.tasks), which these machines
// lack: only what RInfraMapSetup and RInfraPush call.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
