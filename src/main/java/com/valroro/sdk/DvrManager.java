package com.valroro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Valroro DVR 제어를 관리하는 클래스
 *
 * 이 클래스를 통해서 통신 및 제어를 수행하고 비디오/오디오 콜백 등에 대해 처리를 수행합니다.
 *
 * [사용법]
 * 1. DvrManager.getInstance()를 통해 DvrManager 인스턴스를 발급 받습니다.
 * 2. DvrManager.setDvrManagerListener()로 수신 이벤트 리스너를 설정합니다.
 * 3. DvrManager.startDvr()로 연결을 시작합니다.
 * 4. DvrManager를 통해 요청/응답을 통해 통신을 할 수 있습니다.
 *
 * @see Rfnet
 */
public class DvrManager {

    /** 최대 채널 지원 */
    public static final int MAX_VIEW = 64;
    /** 연결 수신 */
    public static final int DVRMSG_NETSTATUS = 0, DVRMSG_STARTUP_PROTOCOL = 1;
    // 연결 접속 수신 
	public static final int DVRMSG_CONNECT_FAIL = 2;
	public static final int DVRMSG_CONNECT_SUCCESS = 3;
	public static final int DVRMSG_DISCONNECTED = 4;
	/** 라이브 재생 준비 완료 */
	public static final int DVRMSG_LIVEREGISTERED = 5;
	/** 라이브 재생 준비 실패 */
	public static final int DVRMSG_LIVEREGISTERED_FAIL = 6;
    /** 녹화 재생 준비 완료 */
	public static final int DVRMSG_PLAYREGISTERED = 7;
	/** 녹화 재생 준비 실패 */
	public static final int DVRMSG_PLAYREGISTERED_FAIL = 8;
	/** 라이브/재생 미디어 수신 */
	public static final int DVRMSG_UPDATE_CHANNEL = 9;
	/**
	 * These are the msgId values passed to onDvrMessage.
	 */
	public static final int DVRMSG_RELAY_STATUS = 10, DVRMSG_PLAY_END = 11, DVRMSG_DVRTIME = 12, DVRMSG_CHECK_PLAYTIME = 13, DVRMSG_CHANNELSTATUS = 14, DVRMSG_PTZ_GET_SPEED = 15;
	public static final int DVRMSG_SEARCH_YEARINDEX = 16, DVRMSG_SEARCH_MONTH = 17, DVRMSG_SEARCH_DAY = 18, DVRMSG_SEARCH_HOUR = 19;
	public static final int DVRMSG_TRANSPB_STATUS = 20, DVRMSG_AUDIOINFO = 21, DVRMSG_TWOWAYAUDIO_START = 22, DVRMSG_TWOWAYAUDIO_STOP = 23;
	public static final int DVRMSG_RECTATUS = 24, DVRMSG_EACH_CHANNELSTATUS = 25, DVRMSG_RAWDATA = 26;
	public static final int DVRMSG_GUARD_SET = 27, DVRMSG_GUARD_GET = 28, DVRMSG_GUARD_SET_FAIL = 29;
	
	public static final int DVRMSG_MONITORREGISTERED = 30, DVRMSG_MONITORREGISTERED_FAIL = 31;
	public static final int DVRMSG_ADT_REC_MODE = 32;
	public static final int DVRMSG_NETIO_RELAY_NAMES = 33, DVRMSG_NETIO_RELAY_NAMES_FAIL = 34, DVRMSG_NETIO_RELAY_STATUS = 35, DVRMSG_NETIO_RELAY_CTRL_FAIL = 36;
	public static final int DVRMSG_SERIALIO_RELAY_NAMES = 37, DVRMSG_SERIALIO_RELAY_NAMES_FAIL = 38, DVRMSG_SERIALIO_RELAY_STATUS = 39, DVRMSG_SERIALIO_RELAY_CTRL_FAIL = 40;	
	
	/** TransPb 가 설정일 경우 값 */
	public static final int PB_NO_TRANSPB = 1;
	/** TransPb Reverse 가 설정일 경우 값 */
	public static final int PB_NO_REVERSE = 2;
	/** 연속 녹화 타입 */
	public static final int DVR_EVENT_CONTINUOUS = 0;
	/** 움직임 녹화 타입 */
	public static final int DVR_EVENT_MOTION = 1;
	/** 센서 녹화 타입 */
	public static final int DVR_EVENT_SENSOR = 2;
	/** 소리 녹화 타입 */
	public static final int DVR_EVENT_SOUND = 3;
	/** 텍스트 녹화 타입 */
	public static final int DVR_EVENT_TEXT = 4;
	/** PCD 녹화 타입 */
	public static final int DVR_EVENT_PATTERN = 5;
	
	/**
	 * One past the last DVR_EVENT_ type, i.e. the count of types 0 to 5.
	 */
	public static final int DVR_EVENT_MAX = 6;
	
    /**
     * 원격 제어 UI에서 이벤트 타입
     * {@hide} */
    public static final int MN_EVENT_CONTINUOUS = 0x07030001;	//!A Event Type 연속 녹화 
    public static final int MN_EVENT_MOTION = 0x07030002;		//!B Event Type 비디오 내장 모션 감지
    public static final int MN_EVENT_SENSOR = 0x07030003;		//!C Event Type 센서 인식
    public static final int MN_EVENT_SOUND = 0x07030004;		//!D Event Type 소리 인식
    //MN_EVENT_REC_STATUS은 0x07030005번을 사용함
    public static final int MN_EVENT_PCD = 0x07030008;       	//!G Event Type PCD	비디오 내장 텍스트 인식        
    public static final int MN_EVENT_MOTION_STOP = 0x07030009; 	//!J Event Type 비디오 모션 녹화 중지  
    public static final int MN_EVENT_TEXT = 0x0703000A; 		//!K Event Type 비디오 내장 텍스트 감지
    public static final int MN_EVENT_SENSOR_STOP = 0x0703000B; 	//!L Event Type 센서 녹화 중지 
    public static final int MN_EVENT_SOUND_STOP = 0x0703000C; 	//!M Event Type 소리 녹화 중지
    public static final int MN_EVENT_PATTERN_STOP = 0x0703000D; //!N Event Type PCD 녹화 중지        
    public static final int MN_EVENT_TEXT_STOP = 0x0703000E; 	//!O Event Type 비디오 텍스트 녹화 중지


    /**
     * These values are matched against LocalEvent.event_type in onLocalEvent and used as case
     * labels in getName.
     */
    public static final int MN_EVENT_SIGNAL_LOSS = 0x07040004;	//!D Event Type 비디오 손실 감지
    public static final int MN_EVENT_VIDEO_DISCONNECTION = 0x0704000B;//!G Event Type 비디오 연결 끊김
    public static final int MN_EVENT_ADT_REC_MODE = 0x14030016;    //!V Event Type 채널별 녹화 모드
    public static final int MN_EVENT_SIGNAL_ACT = 0x0701002B;	//D Event Type 비디오 신호 복구
    public static final int MN_EVENT_VIDEO_CONNECTION = 0x0701002C;//!Q Event Type 비디오 인식
    public static final int MN_EVENT_REC_STATUS = 0x07030005; //!R Event Type 녹화 시작 및 중지        
    public static final int MN_EVENT_REC_CHSET = 0x1403000F;	//!b Event Type 채널별 녹화 설정
  
    /**
     * 리스너에서 UI에 전달한 이미지 정보
     */
    public static class DvrImage {
        /** 이미지 데이터 (android.graphics.Bitmap) */
        public Bitmap imageData;

        /**
         * Copied from the stream pts of the decoded frame.
         */
        public long img_pts; //렌더링 타이밍 체크 용 : appear;
        public boolean isLive;
        /** 이미지 원본 가로 길이 */
        public int srcWidth = 0;
        /** 이미지 원본 세로 길이 */
        public int srcHeight = 0;
        /** 이미지 디코딩에 사용된 채널 */
        public int channel = 0;
        /** 이미지의 코덱 타입 */
        public int codec = 0;
    };

    // 인스턴스 관련 정의 //
    /** 이 클래스의 one and only instance */
    private static DvrManager mInstance = null;

    /**
     * 수신 이벤트에 대한 인터페이스
     * Rfnet 콜백 쓰레드에서 리스너를 호출합니다.
     */
    public interface DvrManagerListener {
        /**
         * Rfnet 수신 이벤트 콜백
         * @param msgId DVRMSG_ 로 시작하는 값 참조
         * @param obj 메시지 타입마다 다른 값 전달
         */
        void onDvrMessage(int msgId, Object obj);
        /**
         * Rfnet 오디오 수신 이벤트 콜백
         * @param stream 오디오 데이터 정보
         */
        void onDvrAudioData(Rfnet.DvrStream stream);
    }

    /**
     * Rfnet 인스턴스의 싱글톤 인스턴스
     */
    private Rfnet mRfnet;

    /** 싱글톤 리스너 레퍼런스 */
    private DvrManagerListener mDvrManagerListener;

    /** 비디오 디코더 */
    private Rfvdec mRfvdec;

    /**
     * Consumes mQueue and waits between frames by joining itself until interrupted.
     */
    private Thread mStreamThread;

    // 연결 상태 정보 //

    /** 현재 복원된 네트워크 설정 정보 (전달 받지 않았을 경우 null) */
    private Rfnet.DvrStatus mDvrStatus;

    /** 현재 연결된 rf 핸들 (없을 경우 -1) */
    private int mRfHandle = -1;

    /**
     * This is set by requestLiveEnableCh. Until that runs it holds the int default 0, so channel 0
     * live frames take the queued path.
     */
    private int	mLiveIpcCh;		// -1: none, 0~ch: Index

    /**
     * Whole seconds since the epoch for the current byte-count window.
     */
    private long mNetworkCheckTime;
    /**
     * mNetworkCurBps counts bytes in the current second; mNetworkTotalBps holds the last finished
     * second.
     */
    private int mNetworkCurBps, mNetworkTotalBps = 0;

    /**
     * Last playback pts seen by SKIP1 pacing, used to detect jumps.
     */
    private long mStreamPrevPts;

    private int mVideoLimitWidth = 0, mVideoLimitHeight = 0;

    /**
     * These form the pacing anchor: a wall-clock ms time and a stream pts taken at the same
     * moment. mCheckPlayTime 0 means re-anchor on the next frame.
     */
    private long mCheckStreamTime, mCheckPlayTime;
    /**
     * Last speed set through requestPlayCtrlSpeed. decodingVideo paces only when it is
     * PB_SPEED_SKIP1.
     */
    private Rfnet.DvrPbSpeed mNormalSpeed = Rfnet.PB_SPEED_PAUSE;
    /**
     * A nonzero entry lets the next SKIP1 frame on that channel skip pacing once.
     */
    private byte[] mNormalEnableArray = new byte[MAX_VIEW];

    /**
     * Filled by the Rfnet video callback and drained in FIFO order by mStreamThread. add and poll
     * lock on mQueue; size checks do not.
     */
    LinkedList<Rfnet.DvrStream> mQueue = new LinkedList<Rfnet.DvrStream>();

    // 생성자 //

    /**
     * 엔진 초기화 및 라이브 스트림 처리 쓰레드 시작
     */
    private DvrManager() {
        // 엔진 초기화
        Rfnet.getInstance().setLogLevel(1);

        mRfnet = Rfnet.getInstance();

        // Field initializers run before the constructor body, so mRfnetListener is already set
        // here.
        mRfnet.setListener(mRfnetListener);

        mRfvdec = Rfvdec.getInstance();
        // Sized to MAX_VIEW, matching mDvrBmpArray and the range resetVdecCh accepts.
        mRfvdec.initialize(MAX_VIEW);

        mStreamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Rfnet.DvrStream ds;
                while (true) {
                    // 큐가 비어 있으면 interrupt 될 때까지 대기
                    if (mQueue.size() == 0) {
                        // A thread joining itself never returns normally, so this wait ends only
                        // by interrupt. onRfnetVideo interrupts after each add and while it waits
                        // for room. The continue re-checks the size before polling.
                        try { mStreamThread.join(); } catch (InterruptedException e) {}
                        continue;
                    }

                    ds = null;
                    synchronized (mQueue) {
                        try { ds = mQueue.poll(); } catch (Exception exception) {}
                    }

                    // Frames whose channel stopped being mLiveIpcCh while queued are dropped here.
                    if (ds.channel == mLiveIpcCh) decodingVideo(ds);
                }
            }
        });
        // The loop has no exit, so the thread runs for the life of the process.
        mStreamThread.start();
    }

    // Static Method //////////////////////////////////////////////////////////////////////////////
    /**
     * 유일한 싱글톤 인스턴스를 생성 또는 반환합니다.
     * @return DvrManager 싱글톤 인스턴스
     */
    public static DvrManager getInstance() {
        if (mInstance == null) {
            mInstance = new DvrManager();
        }
        return mInstance;
    }

    // Public Method //////////////////////////////////////////////////////////////////////////////
    /**
     * Rfnet에서 전달되는 정보를 수신하기 위해 리스너 클래스를 설정합니다.
     * @param listener 리스너 클래스 레퍼런스
     */
    public void setDvrManagerListener(DvrManagerListener listener) {
        mDvrManagerListener = listener;
    }

    /**
     * Runs the listener on the caller's thread, either the Rfnet callback thread or mStreamThread.
     * Messages are dropped while no listener is set.
     */
    private void sendMessageToView(int msgId, Object obj) {
        if(mDvrManagerListener != null)
            mDvrManagerListener.onDvrMessage(msgId, obj);
    }

    public Rfnet.DvrStatus getDvrStatus() {
        return mDvrStatus;
    }
    public int getDvrHandle() { return mRfHandle; }

    /**
     * 네트워크 접속
     * @param dvrSite 접속 정보
     * @param json json string
     * @return 성공시 rf 핸들, 실패시 -1을 반환합니다. 핸들은 rf 메소드에 사용됩니다.
     */
    public int startDvrEx(Rfnet.DvrSite dvrSite, String json) {
        // Every decoder channel and cached bitmap is reset before connecting, so no state from a
        // previous session is reused.
        for (int i=0; i < MAX_VIEW; i++) {	//디코더 채널 초기화
        	resetVdecCh(i);
        }

        // The handle is stored even when it is -1 on failure.
        mRfHandle = mRfnet.createConnectonEx(dvrSite, json);
        return mRfHandle;
    }

    public int startDvrNsok(Rfnet.DvrSite dvrSite, String token, int user_level) {
        String json = null;
        // The token is escaped and user_level is written as a bare number. Example: token a"b with
        // level 3 gives {"token":"a\"b","user_level":3}.
        if(token != null) json = String.format("{\"token\":\"%s\",\"user_level\":%d}", escapeJson(token), user_level);
        return startDvrEx(dvrSite, json);
    }

    public int startDvrRinfra(Rfnet.DvrSite dvrSite, String policy) {
        String json = null;
        if(policy != null) json = String.format("{\"policy\":\"%s\"}", escapeJson(policy));
        return startDvrEx(dvrSite, json);
    }

    /** JSON 문자열 값 안에 넣을 수 있도록 역슬래시와 따옴표를 이스케이프 */
    private static String escapeJson(String value) {
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled. Example: a"b\ becomes a\"b\\. Only these two characters change.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public int startDvr(Rfnet.DvrSite dvrSite) {
        return startDvrEx(dvrSite, null);
    }


    /**
     * 네트워크 해제
     */
    public void stopDvr() {
        // Only a valid handle is destroyed, and it is then set to -1, so a second stopDvr skips
        // Rfnet.
        if (mRfHandle >= 0) {
            mRfnet.destroyConnection(mRfHandle);
            mRfHandle = -1;
        }

        for (int i=0; i < MAX_VIEW; i++) {	//디코더 채널 초기화
        	resetVdecCh(i);
        }
    }

    /**
     * 원격 장치에 PbCtrl Speed 요청 (SDK 내부 제어 시 주의 필요)
     * @param speed Rfnet.DvrPbSpeed 참조
     */
    public void requestPlayCtrlSpeed(Rfnet.DvrPbSpeed speed) {
        mNormalSpeed = speed;
        mRfnet.requestPlayCtrlSpeed(mRfHandle, speed);
    }
    /**
     * 원격 장치에 PbCtrl ChSet 요청 (SDK 내부 제어 시 주의 필요)
     * @param enable_ch 지정 채널 배열
     */
    public void requestPlayCtrlChset(byte[] enable_ch) {
        // enable_ch goes into the status by reference. The pacing flags get a clone because
        // decodingVideo clears entries in mNormalEnableArray, and the clone keeps those clears out
        // of mDvrStatus.enable_ch. This needs mDvrStatus from a connect success.
        mDvrStatus.enable_ch = enable_ch;
        mNormalEnableArray = enable_ch.clone();
        mRfnet.requestPlayCtrlChset(mRfHandle, enable_ch);
    }
    /**
     * 원격 장치에 PbCtrl Jump 요청 (SDK 내부 제어 시 주의 필요)
     * @param pos 지정 시간 (utc_msec)
     */
    public void requestPlayCtrlJump(int pos) {
        mRfnet.requestPlayCtrlJump(mRfHandle, pos);
    }

    /**
     * 원격 장치에 Live 채널 Enable 요청
     * @param enable_ch 활성화 채널
     */
    public void requestLiveEnableCh(byte [] enable_ch){
        // Stored by reference. enable_ch needs at least max_ch entries for the scan below.
        mDvrStatus.enable_ch = enable_ch;
        mRfnet.requestLiveEnableCh(mRfHandle, enable_ch);

        // 활성화된 IPC 채널이 하나뿐일 때만 그 채널을 지정, 그 외에는 -1
        int first_ch = -1, second_ch = -1;
        // The scan stops at the second match, because one more match already rules out a single
        // IPC channel. It reads enable_ch and ipc_array up to max_ch, so both need at least that
        // length.
        for (int ch = 0; ch < mDvrStatus.max_ch; ch++) {
            if (enable_ch[ch] == 0 || mDvrStatus.ipc_array[ch] == 0) continue;
            if (first_ch == -1) first_ch = ch;
            else {
                second_ch = ch;
                break;
            }
        }

        // Gives -1 when no channel or more than one channel qualifies. With -1 every live frame
        // decodes directly on the callback thread. Example: enable {1,1,0} with ipc {0,1,1} gives
        // 1; with ipc {1,1,0} it gives -1.
        mLiveIpcCh = (second_ch == -1) ? first_ch : -1;
    }

    /**
     * 원격 장치에 Live 재생 시작 요청 (연결 완료 이벤트 필요)
     */
    public int requestRegisterLive() {
        // Clears per-channel event bits so flags from an earlier live session do not carry over.
        // The null check lets this run before a connect success, but the Rfnet requests still go
        // out with the current handle.
        if (mDvrStatus != null) {
            for(int i=0; i<mDvrStatus.max_ch; i++)
                mDvrStatus.event_array[i] = 0x00;
        }

        // Event registration is requested before live registration.
        mRfnet.requestRegisterEvent(mRfHandle);
        return mRfnet.requestRegisterLive(mRfHandle);
    }
    /**
     * 원격 장치에 Live 재생 종료 요청
     */
    public void requestUnregisterLive() {
        // Live mode is cleared first so decodingVideo drops live frames that still arrive during
        // unregistering.
        mDvrStatus.isLiveMode = false;
        mRfnet.requestUnregisterEvent(mRfHandle);
        mRfnet.requestUnregisterLive(mRfHandle);
    }
    /**
     * 원격 장치에 Play 재생 종료 요청
     */
    public void requestUnregisterPlay() {
        // Play mode is cleared first for the same reason with playback frames.
        mDvrStatus.isPlayMode = false;
        mRfnet.requestUnregisterPlay(mRfHandle);
    }
    /**
     * 원격 장치에 Play 재생 시작 요청 (연결 완료 이벤트 필요)
     * @param play Rfnet.DvrPlay 참조
     */
    public int requestRegisterPlay(Rfnet.DvrPlay play) {
        return mRfnet.requestRegisterPlay(mRfHandle, play);
    }

    /**
     * 원격 장치에 Ptz Control 요청
     * @param channel Ptz 채널
     * @param command Ptz 명령
     * @param wparam 파라미터
     */
    public void requestLivePtzControl(int channel, int command, int wparam) {
        // Channels without a PTZ camera send nothing. ptzcam_array comes from the channel status
        // response, and channel must index it.
        if (mDvrStatus.ptzcam_array[channel] == 0) return;
        mRfnet.requestLivePtzControl(mRfHandle, channel, command, wparam);
    }
    /**
     * 원격 장치에 Check PlayTime 요청 (연결 완료 이벤트 필요)
     * @param checkPlay 요청 정보
     */
    public void requestSearchCheckPlaytime(Rfnet.DvrCheckPlay checkPlay) {
        mRfnet.requestSearchCheckPlaytime(mRfHandle, checkPlay);
    }
    /**
     * 원격 장치에 DVR Time 요청 (연결 완료 이벤트 필요)
     */
    public void requestDvrTime() {
        mRfnet.requestDvrTime(mRfHandle);
    }

    /**
     * 원격 장치에 Relay 시작/중지 요청
     * @param relay 지정할 릴레이 채널
     * @param mode 0: stop, 1: on, 2: off, 3: swing
     */
    public void requestSetRelayStatus(int relay, int mode) {
        mRfnet.requestSetRelayStatus(mRfHandle, relay, mode);
    }

    /**
     * 원격 장치에 PTZ MaxSpeed 요청
     * @param channel 지정할 PTZ 채널
     */
    public void requestLivePtzMaxSpeed(int channel) {
        if (mDvrStatus.ptzcam_array[channel] == 0) return;
        mRfnet.requestLivePtzMaxSpeed(mRfHandle, channel);
    }
    /**
     * 원격 장치에 PTZ GetSpeed 요청 (연결 완료 이벤트 필요)
     * @param channel 지정할 PTZ 채널
     */
    public void requestLivePtzGetSpeed(int channel) {
        if (mDvrStatus.ptzcam_array[channel] == 0) return;
        mRfnet.requestLivePtzGetSpeed(mRfHandle, channel);
    }
    /**
     * 원격 장치에 PTZ SetSpeed 요청 (연결 완료 이벤트 필요)
     * @param channel 지정할 PTZ 채널
     * @param speed 변경할 PTZ 속도 (최대 속도까지), 이벤트 후 GetSpeed를 호출해야 함
     */
    public void requestLivePtzSetSpeed(int channel, int speed) {
        if (mDvrStatus.ptzcam_array[channel] == 0) return;
        mRfnet.requestLivePtzSetSpeed(mRfHandle, channel, speed);
    }
    /**
     * 원격 장치에 SearchYearIndex 요청
     * @param search_year 검색 할 년도 (시작룰)
     */
    public void requestSearchYearIndex(int search_year) { mRfnet.requestSearchYearIndex(mRfHandle, search_year); }
    /**
     * 원격 장치에 SearchMonth 요청 (응답 후 requestSearchDay를 호출해야 함)
     * @param search_year 검색 할 년도
     * @param search_month 검색 할 월 (1~12)
     * @param type 녹화 타입
     */
    public void requestSearchMonth(int search_year, int search_month, int type) { mRfnet.requestSearchMonth(mRfHandle, search_year, search_month, type); }
    /**
     * 원격 장치에 SearchDay 요청 (응답 후 requestSearchHour를 호출해야 함)
     * @param search_year 검색 할 년도
     * @param search_month 검색 할 월 (1~12)
     * @param search_day 검색 할 일 (1~31)
     * @param ch 검색 할 채널
     * @param type 녹화 타입
     */
    public void requestSearchDay(int search_year, int search_month, int search_day, int ch, int type) { mRfnet.requestSearchDay(mRfHandle, search_year, search_month, search_day, ch, type); }
    /**
     * 원격 장치에 SearchHour 요청 (응답 후 requestRegisterPlay를 호출해야 함)
     * @param search_year 검색 할 년도
     * @param search_month 검색 할 월 (1~12)
     * @param search_day 검색 할 일 (1~31)
     * @param search_hour 검색 할 시간 (0~23)
     * @param ch 검색 할 채널
     * @param type 녹화 타입
     */
    public void requestSearchHour(int search_year, int search_month, int search_day, int search_hour, int ch, int type) { mRfnet.requestSearchHour(mRfHandle, search_year, search_month, search_day, search_hour, ch, type); }

    /**
     * 원격 장치에 PlayTranspbCtrl 시작 요청 (전체 패킷 수신 시작)
     */
    public void requestPlayTranspbCtrlStart() {
        mRfnet.requestPlayTranspbCtrlStart(mRfHandle, mDvrStatus.enable_ch);
    }
    /**
     * 원격 장치에 PlayTranspbCtrl 중지 요청 (전체 패킷 수신 중지)
     */
    public void requestPlayTranspbCtrlStop() {
        // Cleared locally before the stop request is sent.
        mDvrStatus.isTranPb = false;
        mRfnet.requestPlayTranspbCtrlStop(mRfHandle);
    }
    /**
     * 원격 장치에 PlayTranspbCtrl RvPlay 요청 (응답 후 StartPacket을 호출해야 함)
     * @param speed Rfnet.DvrTransPbSpeed 참조
     */
    public void requestPlayTranspbCtrlRvPlay(Rfnet.DvrTransPbSpeed speed) {
        mRfnet.requestPlayTranspbCtrlRvPlay(mRfHandle, speed);
    }
    /**
     * 원격 장치에 PlayTranspbCtrl FwPlay 요청 (응답 후 StartPacket을 호출해야 함)
     * @param speed Rfnet.DvrTransPbSpeed 참조
     */
    public void requestPlayTranspbCtrlFwPlay(Rfnet.DvrTransPbSpeed speed) {
        mRfnet.requestPlayTranspbCtrlFwPlay(mRfHandle, speed);
    }
    /**
     * 원격 장치에 PlayTranspbCtrl Pause 요청 (응답 후 StartPacket을 호출해야 함)
     */
    public void requestPlayTranspbCtrlPause() {
        mRfnet.requestPlayTranspbCtrlPause(mRfHandle);
    }
    /**
     * 원격 장치에 PlayTranspbCtrl Jump 요청 (응답 후 StartPacket을 호출해야 함)
     * @param pos 이동할 밀리세컨드
     */
    public void requestPlayTranspbCtrlJump(int pos) {
        mRfnet.requestPlayTranspbCtrlJump(mRfHandle, pos);
    }
    /**
     * 원격 장치에 PlayTranspbChset 요청 (응답 후 StartPacket을 호출해야 함)
     * @param enable_ch 지정 채널 배열
     */
    public void requestPlayTranspbChset(byte[] enable_ch) {
        mDvrStatus.enable_ch = enable_ch;
        mRfnet.requestPlayTranspbChset(mRfHandle, enable_ch);
    }

    /**
     * 원격 장치에 Live AudioCh 요청 (연결 완료 이벤트 필요)
     * @param ch 지정 채널 (-1: 전체 비활성화)
     */
    public void requestLiveAudioCh(int ch) {
        mRfnet.requestLiveAudioCh(mRfHandle, ch);
    }
    /**
     * 원격 장치에 TwoWayAudio 중지 요청 (연결 완료 이벤트 필요)
     */
    public void requestTwoWayAudioStop() {
        // Cleared before the request so sendTwoWayAudioData stops forwarding at once. It is set
        // again only by the start response in case 43.
        mDvrStatus.enableTwowayaudio = false;
        mRfnet.requestTwoWayAudioStop(mRfHandle);
    }
    /**
     * 원격 장치에 TwoWayAudio 시작 요청 (연결 완료 이벤트 필요)
     */
    public void requestTwoWayAudioStart() {
        // The flag is not set here; sending starts only after the start response.
        mRfnet.requestTwoWayAudioStart(mRfHandle);
    }
    /**
     * 원격 장치에 RegisterMonitor 등록 요청 (연결 완료 이벤트 필요)
     */
    public int requestRegisterMonitor() {
        // Channel 0 is marked enabled, because decodingVideo drops frames of disabled channels.
        if (mDvrStatus != null && mDvrStatus.enable_ch != null) mDvrStatus.enable_ch[0] = 1;
        return mRfnet.requestRegisterMonitor(mRfHandle);
    }
    /**
     * 원격 장치에 RegisterMonitor 등록 해제 요청 (연결 완료 이벤트 필요)
     */
    public void requestUnregisterMonitor() { mRfnet.requestUnregisterMonitor(mRfHandle); }

    /**
     * 원격 장치에 Monitor Mouse 이벤트 전달
     */
    public void requestMonitorMouseEvent(int x, int y, int button) {
        mRfnet.requestMonitorMouseEvent(mRfHandle, x, y, button);
    }

    /**
     * 원격 장치에 TwoWay Audio Data를 전달
     * @param data PCM 데이터
     */
    public void sendTwoWayAudioData(byte[] data) {
        // Data is dropped without notice until the start response has arrived.
        if (!mDvrStatus.enableTwowayaudio) return;
        mRfnet.sendTwoWayAudioData(mRfHandle, data);
    }

    /**
     * 원격 장치에 Play Audio채널을 전달(only PB)
     * @param channel 지정 채널 (-1: 전체 비활성화)
     */
    public void requestPlayAudioCh(int channel) {
        if(mDvrStatus ==null) return;
        // Sized to max_ch, so channel must be below max_ch; a negative channel leaves all zeros.
        // Example: max_ch 4 and channel 2 give {0,0,1,0}.
        byte[] en_ch = new byte[mDvrStatus.max_ch];
        Arrays.fill(en_ch, (byte)0);
        if(channel >=0) en_ch[channel] = 1;
        mRfnet.requestPlayAudioCh(mRfHandle, en_ch);
    }


    /**
     * 센서 알람 중지 요청
     */
    public void requestSensorCtrl() {
        mRfnet.requestSensorCtrl(mRfHandle);
    }
    /**
     * 암구호 설정
     * @param push_count 0: 버튼, 1: 해제, 2: 지정 해제
     * @param passwd 지정 해지 암구호 (해지 요청 시는 "")
     */
    public void requestSetupSetGuard(int push_count, String passwd) {
        // A null password is sent as an empty string.
        mRfnet.requestSetupSetGuard(mRfHandle, push_count, passwd == null ? "" : passwd);
    }
    /**
     * 암구호 요청 (요청 후 RSP_SETUP_GUARD) // RspSetupGuard
     */
    public void requestSetupGetGuard() {
        mRfnet.requestSetupGetGuard(mRfHandle);
    }

    /**
     * Relay 이름 조회 요청
     */
    public void requestSetupGetNetioRelayNames() {
        mRfnet.requestSetupGetNetioRelayNames(mRfHandle);
    }
    /**
     * Relay 상태 조회 요청
     */
    public void requestSetupGetNetioRelayStatus() {
    	mRfnet.requestSetupGetNetioRelayStatus(mRfHandle);
    }
    /**
     * Relay 제어 요청
     * @param relay io 번호 (모든 OUT 원격)
     * @param mode 0: stop, 1: on, 2: off, 3: swing
     */
    public void requestSetupSetNetioRelayCtrl(int relay, int mode) {
    	mRfnet.requestSetupSetNetioRelayCtrl(mRfHandle, relay, mode);
    }
    /**
     * Relay 이름 설정 요청
     * @param relay RspNetioRelay 참조
     */
    public void requestSetupSetNetioRelayNames(Rfnet.RspNetioRelay relay) {
        mRfnet.requestSetupSetNetioRelayNames(mRfHandle, relay);
    }
    /**
     * Relay 이름 조회 요청
     */
    public void requestSetupGetSerialioRelayNames() {
        mRfnet.requestSetupGetSerialioRelayNames(mRfHandle);
    }
    /**
     * Relay 상태 조회 요청
     */
    public void requestSetupGetSerialioRelayStatus() {
        mRfnet.requestSetupGetSerialioRelayStatus(mRfHandle);
    }
    /**
     * Relay 제어 요청
     * @param relay io 번호 (모든 OUT 원격)
     * @param mode 0: stop, 1: on, 2: off, swing: 3
     */
    public void requestSetupSetSerialioRelayCtrl(int relay, int mode) {
        mRfnet.requestSetupSetSerialioRelayCtrl(mRfHandle, relay, mode);
    }
    /**
     * Relay 이름 설정 요청
     * @param relay RspSerialioRelay 참조
     */
    public void requestSetupSetSerialioRelayNames(Rfnet.RspSerialioRelay relay) {
        mRfnet.requestSetupSetSerialioRelayNames(mRfHandle, relay);
    }
    /**
     * SmartLock Control 요청
     * @param status 0: stop, 1: on, 2: off, 3: swing 
     */
    public void requestSetupSetSmartlock(int status) {
    	mRfnet.requestSetupSetSmartlock(mRfHandle, status);
    }

    /**
     * 현재 네트워크 속도
     * @return byte
     */
    public int networkTotalBps() {
        // Bytes of video received in the last complete second. Audio is not counted.
        return mNetworkTotalBps;
    }

    private Bitmap [] mDvrBmpArray = new Bitmap[MAX_VIEW];
    /**
     * channel must be 0 to MAX_VIEW-1. Clearing the cached bitmap forces a fresh allocation on the
     * next frame.
     */
    public void resetVdecCh(int channel) {
    	mDvrBmpArray[channel]=null;
    	mRfvdec.reset(channel);
    }

    /**
     * 비디오의 최대 사이즈
     */
    public void setVideoLimitSize(int width, int height) {
        mVideoLimitWidth = width;
        mVideoLimitHeight = height;
    }

    // RfNet 콜백
    private RfnetListener mRfnetListener = new RfnetListener() {
        @Override
        public int onRfnetVideo(int rfHandle, Rfnet.DvrStream stream) {

            // Only live frames of the single chosen IPC channel go through the queue, so the
            // sleeping in the height-above-720 pacing runs on mStreamThread rather than on the
            // callback thread. All other frames decode right here.
            if (stream.stream_type == 0 && mLiveIpcCh == stream.channel) {
                // This is back-pressure on the Rfnet callback thread. Once 30 frames are queued it
                // sleeps in 10 ms steps and interrupts the stream thread each time so that thread
                // drains. The size is read without the lock.
                while (mQueue.size() >= 30) {
                    try {
                        Thread.sleep(10);
                        mStreamThread.interrupt();
                    } catch (InterruptedException e) {}
                }

                synchronized (mQueue) {
                    mQueue.add(stream);
                }
                // Wakes the consumer out of its join.
                mStreamThread.interrupt();
            } else {
                decodingVideo(stream);
            }
            return 0;
        }

        @Override
        public int onRfnetAudio(int rfHandle, Rfnet.DvrStream stream) {
            // Audio is forwarded undecoded on the callback thread.
            if(DvrManager.this.mDvrManagerListener != null) {
                DvrManager.this.mDvrManagerListener.onDvrAudioData(stream);
            }
            return 0;
        }

        /**
         * Rfnet 콜백 (worker 쓰레드)
         * @param rfHandle
         * @param rfEvent RFNET_EVE_ 로 시작하는 값 참도
         * @param param 이벤트 타입마다 다른 값 전달 (객체는 이벤트 및 메소드 콜백 참조)
         * @return 상태값
         */
        @Override
        public int onRfnetEvent(int rfHandle, int rfEvent, Object param)
        {
            // Every event is logged by name before it is handled.
            Log.d("rfsdk", DvrManager.this.getRfnetName(rfEvent));
            switch (rfEvent)
            {
                // Live mode is set before the follow-up requests so frames arriving from now on
                // are decoded. Channel status fills ptzcam_array and the loss and disconnect
                // arrays; audio info and relay status each come back as their own event.
                case 21: { // RFNET_EVE_RSP_REGISTERLIVE
                	netStatus("RFNET_EVE_RSP_REGISTERLIVE", null);
                    mDvrStatus.isLiveMode = true;
                    mRfnet.requestChannelStatus(mRfHandle);
                    mRfnet.requestLiveAudioInfo(mRfHandle);
                    mRfnet.requestRelayStatus(mRfHandle);
                    sendMessageToView(DVRMSG_LIVEREGISTERED, null);
                    break;
                }
                case 22: { // RFNET_EVE_RSP_REGISTERLIVE_FAIL
                	netStatus("RFNET_EVE_RSP_REGISTERLIVE_FAIL", (String)param);
                    sendMessageToView(DVRMSG_LIVEREGISTERED_FAIL, (String)param);
                    break;
                }

                case 502 : { // RFNET_EVE_LOCAL_EVENT
                    Rfnet.LocalEvent event= (Rfnet.LocalEvent) param;
                    DvrManager.this.onLocalEvent(event);
                    break;
                }
                case 65: { // RFNET_EVE_RSP_REGISTERPLAY
                    mDvrStatus.isPlayMode = true;
                    Rfnet.RspPlay rspPlay = (Rfnet.RspPlay) param;
                    // 녹화기에서 transpb 를 사용하지 않으면 exceptions 값의 비트 0이 1로 설정됨
                    if ((rspPlay.exceptions&1)==0) {	//transpb 사용할때
                    	// Bit 0 of exceptions clear means transpb is in use, so only then is its
                    	// status asked for. The answer arrives as case 75.
                    	mRfnet.requestPlayTranspbStatus(mRfHandle);
                    }

                    sendMessageToView(DVRMSG_PLAYREGISTERED, param);
                	netStatus("RFNET_EVE_RSP_REGISTERPLAY", null);
                    break;
                }
                case 66: { // RFNET_EVE_RSP_REGISTERPLAY_FAIL
                    netStatus("RFNET_EVE_RSP_REGISTERPLAY_FAIL", (String) param);
                    sendMessageToView(DVRMSG_PLAYREGISTERED_FAIL, param);
                    break;
                }
                case 100: { // RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL
                    netStatus("RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL", (String) param);
                    break;
                }
                case 99: { // RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME
                    sendMessageToView(DVRMSG_CHECK_PLAYTIME, param);
                    netStatus("RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME", null);
                    break;
                }
                case 81: { // RFNET_EVE_RSP_SEARCH_YEARINDEX
                    sendMessageToView(DVRMSG_SEARCH_YEARINDEX, param);
                    break;
                }
                case 85: { // RFNET_EVE_RSP_SEARCH_MONTH
                    sendMessageToView(DVRMSG_SEARCH_MONTH, param);
                    break;
                }
                case 87: { // RFNET_EVE_RSP_SEARCH_DAY
                    sendMessageToView(DVRMSG_SEARCH_DAY, param);
                    break;
                }
                case 89: { // RFNET_EVE_RSP_SEARCH_HOUR
                    sendMessageToView(DVRMSG_SEARCH_HOUR, param);
                    break;
                }
                case 75: { // RFNET_EVE_RSP_PLAY_TRANSPB_STATUS
                    int response = (Integer) param;

                    // 1 sets isTranPb; 0 and 2 clear it; any other value leaves it as it was. The
                    // raw value is forwarded either way.
                    switch (response) {
                        case 1: {
                            // 지원 (TransPb Play 가능)
                            mDvrStatus.isTranPb = true;
                            break;
                        }
                        case 2: {
                            // 지원하지 않음 (Reverse 만 가능)
                            mDvrStatus.isTranPb = false;
                            break;
                        }
                        case 0: {
                            // 테스트 되지 않은 상태
                            mDvrStatus.isTranPb = false;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    sendMessageToView(DVRMSG_TRANSPB_STATUS, param);
                    break;
                }
                case 33: { // RFNET_EVE_RSP_RELAYSTATUS
                    sendMessageToView(DVRMSG_RELAY_STATUS, param);
                    break;
                }
                case 61: { // RFNET_EVE_RSP_DVRTIME
                	netStatus("RFNET_EVE_RSP_DVRTIME", null);
                    sendMessageToView(DVRMSG_DVRTIME, param);
                    break;
                }
                case 105: { // RFNET_EVE_RSP_RAWDATA
                	// 온도 센서 JSON 을 파싱할 수 없으면 원본 데이터를 전달
                	String tempData = param + ""; 
                	ArrayList<ArrayList<String>> sensor = parsingJSON(tempData);
                	// The result is empty when parsing fails before the last loop or max_ch is 0.
                	// A failure inside the last loop forwards the rows built so far.
                	if (sensor.isEmpty()) sendMessageToView(DVRMSG_RAWDATA, param);
                    else sendMessageToView(DVRMSG_RAWDATA, sensor);
                    break;
                }
                case 501: { // RFNET_EVE_PLAY_END
                    sendMessageToView(DVRMSG_PLAY_END, param);
                    break;
                }
                case 31: { // RFNET_EVE_RSP_CHANNELSTATUS
                	netStatus("RFNET_EVE_RSP_CHANNELSTATUS", null);
                    Rfnet.DvrChannelStatus channelStatus = (Rfnet.DvrChannelStatus) param;
                    // The arrays from the response replace the old ones by reference.
                    mDvrStatus.disconnect_array = channelStatus.disconnect_array;
                    mDvrStatus.signalloss_array = channelStatus.signalloss_array;
                    mDvrStatus.ptzcam_array = channelStatus.ptzcam_array;
                    sendMessageToView(DVRMSG_CHANNELSTATUS, null);
                    break;
                }
                case 32: { // RFNET_EVE_RSP_CHANNELSTATUS_FAIL
                	netStatus("RFNET_EVE_RSP_CHANNELSTATUS_FAIL", (String)param);
                    break;
                }


                case 47: { // RFNET_EVE_RSP_LIVE_ENABLE_CH
                	netStatus("RFNET_EVE_RSP_LIVE_ENABLE_CH", (String)param);
                    break;
                }
                case 48: { // RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL
                	netStatus("RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL", (String)param);
                    break;
                }
                case 49: { // RFNET_EVE_RSP_LIVE_AUDIOINFO
                	netStatus("RFNET_EVE_RSP_LIVE_AUDIOINFO", "");
                    sendMessageToView(DVRMSG_AUDIOINFO, param);
                    break;
                }
                case 50: { // RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL
                	netStatus("RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL", (String)param);
                    break;
                }
                case 43: { // RFNET_EVE_RSP_TWOWAYAUDIO_START
                    mDvrStatus.enableTwowayaudio = true;
                    sendMessageToView(DVRMSG_TWOWAYAUDIO_START, param);
                    break;
                }
                case 45: { // RFNET_EVE_RSP_TWOWAYAUDIO_STOP
                    mDvrStatus.enableTwowayaudio = false;
                    sendMessageToView(DVRMSG_TWOWAYAUDIO_STOP, param);
                    break;
                }
                case 44: // RFNET_EVE_RSP_TWOWAYAUDIO_START_FAIL
                case 46: // RFNET_EVE_RSP_TWOWAYAUDIO_STOP_FAIL
                    break;
                case 55: { // RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED
                    Rfnet.PtzSpeed client = (Rfnet.PtzSpeed) param;
                    // A speed for a channel outside ptz_max_speed is ignored.
                    if (client.channel >= 0 && client.channel < mDvrStatus.ptz_max_speed.length)
                        mDvrStatus.ptz_max_speed[client.channel] = client.speed;
                    netStatus("RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED", null);
                    break;
                }
                case 57: { // RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED
                    sendMessageToView(DVRMSG_PTZ_GET_SPEED, param);
                    netStatus("RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED", null);
                    break;
                }
                case 122: { // RFNET_EVE_RSP_REGISTERMONITOR
                    sendMessageToView(DVRMSG_MONITORREGISTERED, param);
                    break;
                }
                case 123: { // RFNET_EVE_RSP_REGISTERMONITOR_FAIL
                	String temp = (String)param;
                	netStatus("DVRMSG_MONITORREGISTERED_FAIL", temp);
                    sendMessageToView(DVRMSG_MONITORREGISTERED_FAIL, temp);
                    break;
                }

                case 114: { // RFNET_EVE_RSP_SETUP_SET_GUARD
                    sendMessageToView(DVRMSG_GUARD_SET, param);
                    break;
                }
                case 115: { // RFNET_EVE_RSP_SETUP_SET_GUARD_FAIL
                    sendMessageToView(DVRMSG_GUARD_SET_FAIL, param);
                    break;
                }
                case 116: { // RFNET_EVE_RSP_SETUP_GET_GUARD
                    sendMessageToView(DVRMSG_GUARD_GET, param);
                    break;
                }

                case 140: { // RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES
                    sendMessageToView(DVRMSG_NETIO_RELAY_NAMES, param);
                    break;
                }
                case 141: { // RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES_FAIL
                    sendMessageToView(DVRMSG_NETIO_RELAY_NAMES_FAIL, param);
                    break;
                }
                case 144: { // RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS
                    sendMessageToView(DVRMSG_NETIO_RELAY_STATUS, param);
                    break;
                }
                case 145: { // RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS_FAIL
                    break;
                }
                case 142: // RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES
                case 143: { // RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES_FAIL
                    break;
                }
                case 146: { // RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL
                    break;
                }                
                case 147: { // RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL_FAIL
                    sendMessageToView(DVRMSG_NETIO_RELAY_CTRL_FAIL, param);
                    break;
                }

                case 154: { // RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES
                    sendMessageToView(DVRMSG_SERIALIO_RELAY_NAMES, param);
                    break;
                }
                case 155: { // RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES_FAIL
                    sendMessageToView(DVRMSG_SERIALIO_RELAY_NAMES_FAIL, param);
                    break;
                }
                case 158: { // RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS
                    sendMessageToView(DVRMSG_SERIALIO_RELAY_STATUS, param);
                    break;
                }
                case 159: { // RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS_FAIL
                    break;
                }
                case 156: // RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES
                case 157: { // RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES_FAIL
                    break;
                }
                case 160: { // RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL
                    break;
                }                
                case 161: { // RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL_FAIL
                    sendMessageToView(DVRMSG_SERIALIO_RELAY_CTRL_FAIL, param);
                    break;
                }

                case 1: { // RFNET_EVE_CONNECTING
                	netStatus("RFNET_EVE_CONNECTING", (String)param);
                    break;
                }
                case 2: { // RFNET_EVE_AUTH_USER
                	netStatus("RFNET_EVE_AUTH_USER", (String)param);
                    break;
                }
                case 3: { // RFNET_EVE_SUB_CONNECTING
                	netStatus("RFNET_EVE_SUB_CONNECTING", (String)param);
                    break;
                }
                case 4: { // RFNET_EVE_CONNECT_SUCCESS
                	netStatus("RFNET_EVE_CONNECT_SUCCESS", null);
                    connectionSuccess((Rfnet.DvrStatus)param);
                    break;
                }
                case 5: { // RFNET_EVE_CONNECT_FAIL
                	String temp = (String)param;
                	netStatus("RFNET_EVE_CONNECT_FAIL", temp);
                    // The handle is cleared only when the failing connection is the current one.
                    // An event for an older handle leaves a newer connection in place.
                    if (mRfHandle == rfHandle) mRfHandle = -1;

                    sendMessageToView(DVRMSG_CONNECT_FAIL, temp);
                    break;
                }
                case 6: { // RFNET_EVE_DISCONNECTED
                	netStatus("RFNET_EVE_DISCONNECTED", "");
                    // The same handle check applies as for connect failure.
                    if (mRfHandle == rfHandle) mRfHandle = -1;

                    sendMessageToView(DVRMSG_DISCONNECTED, "");
                    break;
                }
                case 7: { // RFNET_EVE_STARTUP_PROTOCOL
                    sendMessageToView(DVRMSG_STARTUP_PROTOCOL, (String)param);
                    break;
                }
                default: {
                	String temp = "";
                	// Params that are not a String are logged as an empty detail.
                	if(param instanceof String) {
                		temp = (String)param;
                	}
                	netStatus(String.format("UNKNOWN.. %d", rfEvent), temp);
                    break;
                }
            }
            return 0;
        }

        // Case labels must be distinct, so every MN_EVENT_ value has to stay unique for this to
        // compile.
        public String getName(int input){
            switch(input){
                case MN_EVENT_REC_STATUS : return "MN_EVENT_REC_STATUS";

                case MN_EVENT_SIGNAL_ACT : return "MN_EVENT_SIGNAL_ACT";
                case MN_EVENT_VIDEO_CONNECTION : return "MN_EVENT_VIDEO_CONNECTION";

                case MN_EVENT_CONTINUOUS : return "MN_EVENT_CONTINUOUS";
                case MN_EVENT_MOTION : return "MN_EVENT_MOTION";
                case MN_EVENT_SENSOR : return "MN_EVENT_SENSOR";
                case MN_EVENT_SOUND : return "MN_EVENT_SOUND";
                case MN_EVENT_SIGNAL_LOSS : return "MN_EVENT_SIGNAL_LOSS";
                case MN_EVENT_VIDEO_DISCONNECTION : return "MN_EVENT_VIDEO_DISCONNECTION";
                case MN_EVENT_PCD : return "MN_EVENT_PCD";
                case MN_EVENT_MOTION_STOP : return "MN_EVENT_MOTION_STOP";
                case MN_EVENT_TEXT : return "MN_EVENT_TEXT";
                case MN_EVENT_SENSOR_STOP : return "MN_EVENT_SENSOR_STOP";
                case MN_EVENT_SOUND_STOP : return "MN_EVENT_SOUND_STOP";
                case MN_EVENT_PATTERN_STOP : return "MN_EVENT_PATTERN_STOP";
                case MN_EVENT_TEXT_STOP : return "MN_EVENT_TEXT_STOP";
                case MN_EVENT_REC_CHSET : return "MN_EVENT_REC_CHSET";
                case MN_EVENT_ADT_REC_MODE : return "MN_EVENT_ADT_REC_MODE";
                default: return "No Matching Event!!";
            }
        }
    };

    // Private Method /////////////////////////////////////////////////////////////////////////////

    private void netStatus(String TAG, String detail) {
        // Sends the tag and detail on two lines; a null detail appears as "null". Example:
        // netStatus("X", null) sends "X\nnull".
        sendMessageToView(DVRMSG_NETSTATUS, TAG + "\n" + detail);
    }

    private void connectionSuccess(Rfnet.DvrStatus dvrStatus) {
        // This replaces any earlier status. Most request methods and decodingVideo read
        // mDvrStatus, so they need this to have run.
        mDvrStatus = dvrStatus;
        sendMessageToView(DVRMSG_CONNECT_SUCCESS, mDvrStatus);
    }

    /**
     * 원격 장치의 로컬 이벤트를 DvrStatus 에 반영하고 UI에 전달
     */
    public void onLocalEvent (Rfnet.LocalEvent event){

        // rec_status ORs data[0..2] and folds the upper 16 bits onto the lower 16. Example:
        // 0x00010002 becomes 0x00010003, so channels 0 and 1 are recording. Java masks int shift
        // counts to 5 bits, so with more than 32 channels channel 32 tests bit 0 again.
        if(event.event_type == MN_EVENT_REC_STATUS) {	//채널별 녹화 비트, 상위 16비트를 하위에 합침
            int rec_status = event.data[0] | event.data[1] | event.data[2];
            rec_status |= ((rec_status>>16)&0xFFFF);

            for (int cnt = 0; cnt < mDvrStatus.max_ch; cnt++) {
                if( ((0x1<<cnt)&rec_status) == 0) mDvrStatus.rec_array[cnt] = 0;  //no rec
                else mDvrStatus.rec_array[cnt] = 1;
            }
            sendMessageToView(DVRMSG_RECTATUS, null);
        }
        else if(event.event_type == MN_EVENT_REC_CHSET) {	//채널당 1비트
            for (int cnt = 0; cnt < mDvrStatus.max_ch; cnt++) {
                // Each channel has one bit: word cnt/32, bit cnt%32. Example: channel 35 reads bit
                // 3 of data[1].
                if( (event.data[cnt/32]&(0x1<<(cnt%32))) == 0) mDvrStatus.rec_array[cnt] = 0;  //no rec
                else mDvrStatus.rec_array[cnt] = 1;
            }

            sendMessageToView(DVRMSG_RECTATUS, null);
        }
        else if(event.event_type == MN_EVENT_ADT_REC_MODE) {	//채널당 4비트
            byte[] rec_mode = new byte[mDvrStatus.max_ch];
            for (int cnt = 0; cnt < mDvrStatus.max_ch; cnt++) {
                // Each channel has 4 bits, 8 channels per int, and cnt%8*4 evaluates as (cnt%8)*4.
                // Example: channel 10 is (data[1] >> 8) & 0xF. The mask drops any sign bits from
                // the arithmetic shift.
                rec_mode[cnt] = (byte) ((event.data[cnt/8] >> (cnt%8*4)) & 0xF);
            }
            sendMessageToView(DVRMSG_ADT_REC_MODE, rec_mode);
        }
        else {
            // The remaining event types carry the channel in data[0]. An out-of-range channel is
            // ignored without a message.
            int channel = event.data[0];
            if(channel < 0 || channel >= mDvrStatus.max_ch) return;

            if( (event.event_type == MN_EVENT_SIGNAL_LOSS)) {
                mDvrStatus.signalloss_array[channel] = 1;
            }
            else if( (event.event_type == MN_EVENT_SIGNAL_ACT )) {
                mDvrStatus.signalloss_array[channel] = 0;
            }
            else if( (event.event_type == MN_EVENT_VIDEO_CONNECTION )) {
                mDvrStatus.disconnect_array[channel] = 0;
            }
            else if( (event.event_type == MN_EVENT_VIDEO_DISCONNECTION )) {
                mDvrStatus.disconnect_array[channel] = 1;
            }

            else if( (event.event_type == MN_EVENT_CONTINUOUS )) {              //연속: 상태 변경 없음
            }
            else if( (event.event_type == MN_EVENT_MOTION )) {			//모션
                // event_array bit layout: 0x02 motion, 0x04 sensor, 0x08 sound, 0x10 text, 0x20
                // PCD. A start event sets its bit and the matching stop clears it; MN_EVENT_PCD
                // pairs with MN_EVENT_PATTERN_STOP. Continuous changes nothing but still sends the
                // update.
                mDvrStatus.event_array[channel] |= 0x02;
            }
            else if ((event.event_type == MN_EVENT_SENSOR )) {                  //센서
                mDvrStatus.event_array[channel] |= 0x04;
            }
            else if ((event.event_type == MN_EVENT_SOUND )) {			//음성
                mDvrStatus.event_array[channel] |= 0x08;
            }
            else if ((event.event_type == MN_EVENT_PCD )) {                     //감지
                mDvrStatus.event_array[channel] |= 0x20;
            }
            else if ((event.event_type == MN_EVENT_TEXT )) {				//텍스트
                mDvrStatus.event_array[channel] |= 0x10;
            }

            else if ((event.event_type == MN_EVENT_MOTION_STOP)) {        //정지
                mDvrStatus.event_array[channel] &= ~0x02;
            }
            else if ((event.event_type == MN_EVENT_SENSOR_STOP )) {
                mDvrStatus.event_array[channel] &= ~0x04;
            }
            else if ((event.event_type == MN_EVENT_SOUND_STOP )) {
                mDvrStatus.event_array[channel] &= ~0x08;
            }
            else if ((event.event_type == MN_EVENT_PATTERN_STOP )) {
                mDvrStatus.event_array[channel] &= ~0x20;
            }
            else if ((event.event_type == MN_EVENT_TEXT_STOP )) {
                mDvrStatus.event_array[channel] &= ~0x10;
            }
            else {
                // Unlisted event types change nothing and send no message.
                return;
            }

            sendMessageToView(DVRMSG_EACH_CHANNELSTATUS, channel);
        }
    }
    
    /**
     * Called from both the Rfnet callback thread and mStreamThread. Returns -1 for a null stream
     * or an out-of-range channel, otherwise 0.
     */
    public int decodingVideo(Rfnet.DvrStream stream) {

        if (stream == null) {
            return -1;
        }

        // Bytes are counted before the channel and mode checks, so frames dropped below still
        // count. Queued live frames count when dequeued.
        long cTime = new Date().getTime();
        long cSec = cTime / 1000;
        // The window rolls at each new wall-clock second. Example: three frames of 40000 bytes in
        // second N give networkTotalBps 120000 after the first frame of a later second. With no
        // frames the value stays at the last active second.
        if (cSec != mNetworkCheckTime) {
            mNetworkTotalBps = mNetworkCurBps;
            mNetworkCurBps = 0;
            mNetworkCheckTime = cSec;
        }
        mNetworkCurBps += stream.data.length;

        // The channel must fit both the decoder and bitmap arrays (MAX_VIEW) and enable_ch.
        if (stream.channel < 0 || stream.channel >= MAX_VIEW || stream.channel >= mDvrStatus.enable_ch.length) {
            return -1;
        }

        if (mDvrStatus.enable_ch[stream.channel] == 0) {
        	return 0;		//비활성 채널은 디코딩하지 않음
        }
        boolean isLive = false;

        // Type 0 is gated by live mode; types 1 and 2 by play mode. Any other type decodes with no
        // mode check.
        switch (stream.stream_type) {
            case 0: { // 라이브
                if (!mDvrStatus.isLiveMode) return 0;
                isLive = true;
                break;
            }
            case 1: { // 재생
                if (!mDvrStatus.isPlayMode) return 0;
                // Pacing applies only at PB_SPEED_SKIP1 and only while a listener is set. Other
                // speeds decode as fast as frames arrive.
                if (mNormalSpeed == Rfnet.PB_SPEED_SKIP1 && mDvrManagerListener != null) {
                    // The first SKIP1 frame per channel after requestPlayCtrlChset passes unpaced
                    // and clears that channel's flag.
                    if (mNormalEnableArray[stream.channel] != 0) {
                        mNormalEnableArray[stream.channel] = 0;
                    } else {
                        // Re-anchors the pacing when pts runs back more than 100 ms or jumps ahead
                        // more than 1500 ms. Example: with prev 5000, a new pts of 4800 or of 7000
                        // resets; 5400 keeps the anchor.
                        if (mCheckPlayTime != 0 && (mStreamPrevPts > stream.pts + 100 || stream.pts - mStreamPrevPts > 1500)) mCheckPlayTime = 0;
                        mStreamPrevPts = stream.pts;
                        if (mCheckPlayTime == 0) {
                            mCheckPlayTime = new Date().getTime();
                            mCheckStreamTime = stream.pts;
                        }
                        // 스트림 시간에 맞춰 재생 속도를 조절
                        while (true) {
                            // Sleeps until wall time since the anchor catches up with stream time
                            // since the anchor minus 10 ms, in steps of at most 50 ms. Falling
                            // more than 1000 ms behind drops the anchor instead. Example: anchor
                            // pts 10000, frame pts 10500 gives target 490; with 300 ms elapsed it
                            // sleeps 50 ms at a time until 490.
                            long elapsed = new Date().getTime() - mCheckPlayTime;
                            long target = stream.pts - mCheckStreamTime - 10;
                            if (elapsed > target + 1000) {
                                mCheckPlayTime = 0;
                                break;
                            }
                            if (elapsed >= target) break;
                            int check_p = (int) (target - elapsed);
                            try {
                                Thread.sleep(check_p > 50 ? 50 : check_p);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if (!mDvrStatus.isPlayMode) return 0;
                break;
            }
            default: {
                break;
            }
        }

        // A fresh VdecStream is built per frame. The size fields read below are taken from this
        // object after sendStream.
        Rfvdec.VdecStream vstream = new Rfvdec.VdecStream();
        vstream.data = stream.data;
        vstream.codec = stream.codec;
        vstream.bDeinterlace = mDvrStatus.isD1Deinterlace != 0;

        // 디코딩 해상도 제한
        vstream.limit_width = mVideoLimitWidth;
        vstream.limit_height = mVideoLimitHeight;
        mRfvdec.sendStream(stream.channel, vstream);

        // Only the queued IPC live channel with a decoded height above 720 is paced. It shares
        // mCheckPlayTime and mCheckStreamTime with the playback pacing.
        if (stream.stream_type == 0 && mLiveIpcCh == stream.channel && vstream.height > 720) {
            int cnt = 0 ;
            cTime = new Date().getTime();

            // A frame_num of 0 skips the wait but still moves the anchor below.
            if (stream.frame_num != 0) {
                long gap = (stream.pts - mCheckStreamTime);
                // The wait applies only to a gap of 0 to 299 ms. The gap is raised to at least 30
                // and cut to 80% when more than 5 frames are queued. Example: a gap of 100 with 6
                // queued waits 80 ms. The loop sleeps 1 ms at a time and quits early if mLiveIpcCh
                // changes.
                if (0 <= gap && gap <300) {
                    if (gap <30) gap = 30;
                    if (mQueue.size() > 5) gap = (int) ((double)gap * 0.8);
                    while (true) {
                        if (mLiveIpcCh == stream.channel) {
                            cTime = new Date().getTime();
                            if (0 < (cTime-mCheckPlayTime) && (cTime-mCheckPlayTime) < gap) {
                                cnt ++;
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {}
                            } else break;
                        } else break;
                    }
                }
                Log.d("dvrtest", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ mque = "+mQueue.size()+", "+cnt+", (gap = "+gap);
               }
            else {
                Log.d("dvrtest", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ !!################ mque = "+mQueue.size()+", (gap = "+(stream.pts - mCheckStreamTime));
            }
            // The anchor moves on every paced frame, so each wait measures from the previous paced
            // frame.
            mCheckPlayTime = cTime;
            mCheckStreamTime = stream.pts;
        }

        if (vstream.width > 0) {
            Bitmap mDvrBmp = mDvrBmpArray[stream.channel];
            // The bitmap is reused while the decoded size matches and reallocated when it changes.
            if (mDvrBmp == null || mDvrBmp.getWidth() != vstream.width || mDvrBmp.getHeight() != vstream.height) {
            	mDvrBmp = null;
                try {
                  // ARGB_8888 uses 4 bytes per pixel. Example: 1920x1080 needs 8,294,400 bytes.
                  mDvrBmp = Bitmap.createBitmap(vstream.width, vstream.height, Bitmap.Config.ARGB_8888);
                }catch (OutOfMemoryError error) {
                	Log.d("dvrtest", "DvrManager ... [Error] " + error);
                	// After an OutOfMemoryError no bitmap is cached and no image is sent. The next
                	// frame tries the allocation again.
                	mDvrBmp = null;
                	mDvrBmpArray[stream.channel] = mDvrBmp;
                	System.gc();
                }
            }
            mDvrBmpArray[stream.channel] = mDvrBmp;
            // The same Bitmap object stays cached per channel and is handed out with every frame.
            // The listener therefore receives a bitmap that the next getFrame on that channel
            // overwrites. A DvrImage is sent only when getFrame returns 0.
            if (mDvrBmp != null && mRfvdec.getFrame(stream.channel, mDvrBmp) == 0) {
                DvrImage image = new DvrImage();
                image.channel = stream.channel;
                image.imageData = mDvrBmp;
                image.srcHeight = vstream.src_height;
                image.srcWidth = vstream.src_width;
                image.img_pts =  stream.pts;	//렌더링 타이밍 체크 용
                image.isLive = isLive;
                image.codec = stream.codec;

                sendMessageToView(DVRMSG_UPDATE_CHANNEL, image);
            }
        }
        
        // enable_ch is checked again after decoding. If the channel was disabled meanwhile, its
        // decoder and bitmap are reset.
        if (mDvrStatus.enable_ch[stream.channel] == 0) {
        		resetVdecCh(stream.channel);
        }

        return 0;
    }

    /**
     * Reads eventValue, then its channel, then ch<i>.temperatureSensor.sensor0..3 with temp and
     * tempStatus. It returns one list per channel up to max_ch, empty where a channel has no
     * sensors.
     */
    private ArrayList<ArrayList<String>> parsingJSON(final String temp){
        ArrayList<ArrayList<String>> sensor = new ArrayList<>();

        try {
            final JSONObject jsonObj = new JSONObject(temp);
            final JSONObject event_Obj = new JSONObject(jsonObj.getString("eventValue"));
            final JSONObject channel_Obj = new JSONObject(event_Obj.getString("channel"));

            final JSONArray channel_list = new JSONArray();
            final JSONArray channel_list_final = new JSONArray();

            for (int i=0; i<mDvrStatus.max_ch; i++){
                if(channel_Obj.has("ch"+i))
                    channel_list.put(channel_Obj.get("ch"+i));
                else
                    channel_list.put(0);
            }


            for (int i=0; i<mDvrStatus.max_ch; i++){
                // Missing channels were stored as Integer 0, which equals(0) matches.
                if(channel_list.get(i).equals(0)){
                    channel_list_final.put(0);
                }
                else{
                    if(channel_list.getJSONObject(i).has("temperatureSensor"))
                        channel_list_final.put(channel_list.getJSONObject(i).get("temperatureSensor"));
                    else
                        channel_list_final.put(0);
                }
            }

            for (int i=0; i<mDvrStatus.max_ch ; i++)
            {
                if (!channel_list_final.get(i).equals(0)){
                    final JSONObject ss = channel_list_final.getJSONObject(i);
                    final ArrayList<String> sensor_inner = new ArrayList<>();
                    for (int j = 0; j < 4; j++){
                        if(ss.has("sensor"+j)){
                            final JSONObject tip = ss.getJSONObject("sensor"+j);
                            final String value_temp = tip.getString("temp");
                            final String value_tempStatus = tip.getString("tempStatus");

                            boolean status_check = false;
                            if(value_tempStatus.equals("NORMAL") || value_tempStatus.equals("FIRE"))
                                status_check = true;

                            // NORMAL and FIRE become "<temp>°C,<status>", e.g. "25°C,NORMAL".
                            if(status_check) {
                                sensor_inner.add(value_temp + "°C," + tip.getString("tempStatus"));
                            }
                            else {
                                // NOT_INSTALLED gives "__,NOT_INSTALLED" and ERROR gives
                                // "FAIL,FIRE". Any other status gives "<i*4+1+j>:NONE,<status>";
                                // example: channel 1, sensor 2 gives "7:NONE,<status>".
                                sensor_inner.add(value_tempStatus.equals("NOT_INSTALLED") ? "__,"+value_tempStatus : (value_tempStatus.equals("ERROR") ? "FAIL,FIRE" : (i*4+1)+j+":NONE,"+value_tempStatus));
                            }
                        }
                    } // for j
                    sensor.add(sensor_inner);

                }
                else{
                    sensor.add(new ArrayList<String>());
                }
            } // for

            return sensor;

        }catch (Exception e){
            // On any exception the rows collected so far are returned.
            Log.e( "rfsdk","json parsing error by"+ e.toString());
            return sensor;
        }
    }

    /**
     * Names rfEvent codes for the log. Unmatched codes come back as the decimal number, e.g. 999
     * gives "999".
     */
    private String getRfnetName(int name) {
        switch (name) {
            case 1: return "RFNET_EVE_CONNECTING";
            case 2: return "RFNET_EVE_AUTH_USER";
            case 3: return "RFNET_EVE_SUB_CONNECTING";
            case 4: return "RFNET_EVE_CONNECT_SUCCESS";
            case 5: return "RFNET_EVE_CONNECT_FAIL";
            case 6: return "RFNET_EVE_DISCONNECTED";
            case 7: return "RFNET_EVE_STARTUP_PROTOCOL";

            case 31: return "RFNET_EVE_RSP_CHANNELSTATUS";
            case 32: return "RFNET_EVE_RSP_CHANNELSTATUS_FAIL";
            case 21: return "RFNET_EVE_RSP_REGISTERLIVE";
            case 22: return "RFNET_EVE_RSP_REGISTERLIVE_FAIL";
            case 65: return "RFNET_EVE_RSP_REGISTERPLAY";
            case 66: return "RFNET_EVE_RSP_REGISTERPLAY_FAIL";
            case 502: return "RFNET_EVE_LOCAL_EVENT";

            case 61: return "RFNET_EVE_RSP_DVRTIME";
            case 105: return "RFNET_EVE_RSP_RAWDATA";
            case 33: return "RFNET_EVE_RSP_RELAYSTATUS";

            case 49: return "RFNET_EVE_RSP_LIVE_AUDIOINFO";
            case 50: return "RFNET_EVE_RSP_LIVE_AUDIOINFO_FAIL";
            case 47: return "RFNET_EVE_RSP_LIVE_ENABLE_CH";
            case 48: return "RFNET_EVE_RSP_LIVE_ENABLE_CH_FAIL";
            case 55: return "RFNET_EVE_RSP_LIVE_PTZ_MAX_SPEED";
            case 57: return "RFNET_EVE_RSP_LIVE_PTZ_GET_SPEED";

            case 43: return "RFNET_EVE_RSP_TWOWAYAUDIO_START";
            case 44: return "RFNET_EVE_RSP_TWOWAYAUDIO_START_FAIL";
            case 45: return "RFNET_EVE_RSP_TWOWAYAUDIO_STOP";
            case 46: return "RFNET_EVE_RSP_TWOWAYAUDIO_STOP_FAIL";

            case 75: return "RFNET_EVE_RSP_PLAY_TRANSPB_STATUS";
            case 99: return "RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME";
            case 100: return "RFNET_EVE_RSP_SEARCH_CHECK_PLAYTIME_FAIL";
            case 87: return "RFNET_EVE_RSP_SEARCH_DAY";
            case 89: return "RFNET_EVE_RSP_SEARCH_HOUR";
            case 85: return "RFNET_EVE_RSP_SEARCH_MONTH";
            case 81: return "RFNET_EVE_RSP_SEARCH_YEARINDEX";
            case 501: return "RFNET_EVE_PLAY_END";

            case 122: return "RFNET_EVE_RSP_REGISTERMONITOR";
            case 123: return "RFNET_EVE_RSP_REGISTERMONITOR_FAIL";

            case 114: return "RFNET_EVE_RSP_SETUP_SET_GUARD";
            case 115: return "RFNET_EVE_RSP_SETUP_SET_GUARD_FAIL";
            case 116: return "RFNET_EVE_RSP_SETUP_GET_GUARD";

            case 140: return "RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES";
            case 141: return "RFNET_EVE_RSP_GET_NETIO_RELAY_NAMES_FAIL";
            case 144: return "RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS";
            case 145: return "RFNET_EVE_RSP_GET_NETIO_RELAY_STATUS_FAIL";

            case 142: return "RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES";
            case 143: return "RFNET_EVE_RSP_SET_NETIO_RELAY_NAMES_FAIL";
            case 146: return "RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL";
            case 147: return "RFNET_EVE_RSP_SET_NETIO_RELAY_CTRL_FAIL";

            case 154: return "RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES";
            case 155: return "RFNET_EVE_RSP_GET_SERIALIO_RELAY_NAMES_FAIL";
            case 158: return "RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS";
            case 159: return "RFNET_EVE_RSP_GET_SERIALIO_RELAY_STATUS_FAIL";

            case 156: return "RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES";
            case 157: return "RFNET_EVE_RSP_SET_SERIALIO_RELAY_NAMES_FAIL";
            case 160: return "RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL";
            case 161: return "RFNET_EVE_RSP_SET_SERIALIO_RELAY_CTRL_FAIL";
            }
        return "" + name;
    }
}
