/*
 * Drives a Morpho fingerprint module through native DeviceAPI calls and turns its blocking
 * capture, enroll and identify commands into asynchronous operations that report through
 * callbacks. Each start method claims the static running flag and spawns a worker thread that
 * makes the blocking device call. The worker posts progress codes through sendMsg and a final
 * result through onComplete to a Handler, which calls the registered callback on the Handler's
 * thread. A start made while another operation runs reports status 202 instead of starting.
 * Several native replies share one layout: a 4-byte status, then a length and a payload, cut apart
 * with StringUtility.bytesToInt and Arrays.copyOfRange.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class FingerprintWithMorpho extends Device {

    /**
     * Every native Morpho call goes through this method, so a subclass can override it to supply
     * another DeviceAPI object.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    private static FingerprintWithMorpho single = null;
    private static final String TAG = "FingerprintWithMorpho";
    /**
     * Sequence flag for capture, enroll and identify. Each of these sets it to 0x100 just before
     * calling getCount, which wraps it, so the flag sent is 0x00.
     */
    private char mCount = 0x00;
    private static boolean isDebug = false;

    /**
     * Device configuration class
     **/
    protected DeviceConfiguration config;
    private boolean isStop = true;
    /**
     * Static, so one busy flag covers all three operations. It is set on the calling thread by a
     * start method and cleared by the worker at the end of its run.
     */
    private static boolean running = false;

    /**
     * Any of these may be null. For an operation without a callback, sendMsg and onComplete post
     * nothing.
     */
    private PtCaptureCallBack ptCaptureCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;


    public interface PtCaptureCallBack {

        /**
         * @param result 为ture时成功取到特征，为false时失败
         * @param data   指纹的特征值
         * @param status 状态码
         */
        void onComplete(boolean result, byte[] data, int status);

        /**
         * 信息回调
         *
         * @param msg    为需要回调的信息
         * @param status 状态码
         */
        void messageInfo(String msg, int status);
    }



    public interface EnrollCallBack {
        /**
         * @param result 为ture时成功取到特征，为false时失败
         * @param status 状态码
         */
        void onComplete(boolean result, int status);

        /**
         * 信息回调
         *
         * @param msg    为需要回调的信息
         * @param status 状态码
         */
        void messageInfo(String msg, int status);

    }


    public interface IdentificationCallBack {
        /**
         * @param result 为ture时成功取到特征，为false时失败
         * @param id     录入指纹时，用户手动输入的id
         * @param name   录入指纹时，用户手动输入的用户名
         * @param status 状态码
         */
        void onComplete(boolean result, int id, String name, int status);

        /**
         * 信息回调
         *
         * @param msg    为需要回调的信息
         * @param status 状态码
         */
        void messageInfo(String msg, int status);
    }

    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        this.ptCaptureCallBack = callBack;
    }

    public void setPtEnrollCallBack(EnrollCallBack callBack) {
        this.enrollCallBack = callBack;
    }

    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        this.identificationCallBack = callBack;
    }

    /**
     * Looks only at the callback that matches operation code what. An unknown code returns false,
     * so its messages are still posted.
     */
    private boolean isCallBackNULL(int what) {
        if (what == iENROLL && enrollCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iENROLL && enrollCallBack==null");
            return true;
        }
        if (what == iPTCAPTURE && ptCaptureCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            return true;
        }
        if (what == iIDENTIFICATION && identificationCallBack == null) {
            if (isDebug) Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            return true;
        }
        return false;
    }

    /**
     * Posts a progress or status code as a RESULT_MSG message. The int travels boxed in obj, and
     * the handler parses it back and turns it into text with getStatusMsg.
     */
    private void sendMsg(int iStatus, int what) {
        if (isCallBackNULL(what)) return;

        if (isDebug) Log.i(TAG, "iStatus=" + iStatus);
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        msg.obj = iStatus;
        handler.sendMessage(msg);
    }

    /**
     * Packs the final result by operation: enroll carries a Boolean, capture carries the template
     * array (null means failure), and identification carries an {id, name} pair only on success.
     * The status always goes in arg2, and the id, name and data arguments are ignored by
     * operations that do not use them.
     */
    private void onComplete(boolean b, String id, String name, byte[] data, int status, int what) {
        if (isDebug) Log.i(TAG, "---------onComplete-------------");
        if (isCallBackNULL(what)) return;
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = status;
        switch (what) {
            case iENROLL:
                msg.obj = b;
                break;

            case iPTCAPTURE:
                msg.obj = data;
                break;

            case iIDENTIFICATION:
                if (b) {
                    msg.obj = new String[]{id, name};
                } else {
                    msg.obj = null;
                }
                break;
        }
        handler.sendMessage(msg);
    }

    /**
     * Operation codes, carried in Message.what to pick the callback.
     */
    private final int iGRAB = 1;
    private final int iENROLL = 2;
    private final int iPTCAPTURE = 3;
    private final int iIDENTIFICATION = 4;
    private final int iTEMPLATEVERIFY = 5;

    /**
     * Final status codes, carried in arg2 of a RESULT_COMPLETE message.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;

    /**
     * Message kinds, carried in arg1.
     */
    private final int RESULT_DATA = 1;
    private final int RESULT_MSG = 2;
    private final int RESULT_COMPLETE = 3;

    /**
     * Built with the no-argument Handler constructor while the singleton is constructed. It
     * therefore binds to the Looper of the thread that first calls getInstance, and every callback
     * runs on that thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (isDebug) Log.i(TAG, "handler---->handleMessage");
            // No code in this class posts iGRAB, and this branch takes no action for it.
            if (msg.what == iGRAB) {
                switch (msg.arg1) {
                    case RESULT_DATA:
                        break;

                    case RESULT_MSG:
                        break;

                    default:
                        break;
                }
            } else if (msg.what == iENROLL) {
                // Checked again at delivery because a setter may clear the callback after the
                // message was posted.
                if (enrollCallBack == null) return;
                switch (msg.arg1) {
                    case RESULT_MSG:
                        int codeMsg2 = Integer.parseInt(msg.obj.toString());
                        enrollCallBack.messageInfo(getStatusMsg(codeMsg2), codeMsg2);
                        break;

                    case RESULT_COMPLETE:
                        // obj is the Boolean from onComplete. parseBoolean of its text is true
                        // only for "true".
                        boolean result = Boolean.parseBoolean(msg.obj.toString());
                        enrollCallBack.onComplete(result, msg.arg2);
                        break;

                    default:
                        break;
                }

            } else if (msg.what == iPTCAPTURE) {
                if (ptCaptureCallBack == null) return;
                switch (msg.arg1) {
                    case RESULT_MSG:
                        int codeMsg1 = Integer.parseInt(msg.obj.toString());
                        ptCaptureCallBack.messageInfo(getStatusMsg(codeMsg1), codeMsg1);
                        break;

                    case RESULT_COMPLETE:
                        byte[] result = (byte[]) msg.obj;
                        // A null array stands for a failed capture. The status in arg2 tells the
                        // two outcomes apart as well.
                        if (result == null) {
                            ptCaptureCallBack.onComplete(false, null, msg.arg2);
                        } else {
                            ptCaptureCallBack.onComplete(true, result, msg.arg2);
                        }

                        break;

                    default:
                        break;
                }

            } else if (msg.what == iIDENTIFICATION) {
                if (isDebug) Log.i(TAG, "iIDENTIFICATION");
                if (identificationCallBack == null) {
                    if (isDebug) Log.i(TAG, "identificationCallBack==null");
                    return;
                }
                if (isDebug) Log.i(TAG, "identificationCallBack2222 msg.arg1=" + msg.arg1);
                switch (msg.arg1) {
                    case RESULT_MSG:
                        if (isDebug) Log.i(TAG, "发送消息");
                        int codeMsg1 = Integer.parseInt(msg.obj.toString());
                        identificationCallBack.messageInfo(getStatusMsg(codeMsg1), codeMsg1);
                        if (isDebug) Log.i(TAG, "发送消息完成");
                        break;

                    case RESULT_COMPLETE:
                        // result[0] is the id text read back from the module and parsed to an int.
                        // A failure gives id -1 and an empty name.
                        String[] result = (String[]) msg.obj;
                        if (result != null) {
                            identificationCallBack.onComplete(true, Integer.parseInt(result[0]), result[1], msg.arg2);
                        } else {
                            identificationCallBack.onComplete(false, -1, "", msg.arg2);
                        }
                        break;

                    default:
                        break;
                }

            }
        }

    };

    /**
     * The return of the constructor is invalid, please use getinstance instead
     *
     * @throws ConfigurationException
     */
    protected FingerprintWithMorpho() throws ConfigurationException {
        // A ConfigurationException from the builder propagates out of getInstance, and no instance
        // is stored in that case.
        this.config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * Get instance
     **/
    public synchronized static FingerprintWithMorpho getInstance() throws ConfigurationException {
        // Creates the single instance on first use. Later calls return the same object.
        if (single == null) {
            synchronized (FingerprintWithMorpho.class) {
                if (single == null) {
                    single = new FingerprintWithMorpho();
                }
            }
        }
        return single;
    }

    /**
     * init power and open device
     *
     * @return success or not
     */
    public synchronized boolean init() {
        int result;

        // Opens the module on the configured device name and UART at 9600 baud. Only 0 counts as
        // success and sets the power state.
        result = getDeviceAPI().MorphoFingerInit(config.getDeviceName(), config.getUart(), 9600);

        if (result == 0) {
            Log.i(TAG, "initMorpho() succ");
            setPowerOn(true);
            try {
                // After a successful power-on, the caller is blocked for 1.5 s before true is
                // returned. An interrupt is only logged, and success is still returned.
                Thread.sleep(1500);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            return true;
        } else {
            Log.e(TAG, "initMorpho() err:" + result);
            return false;
        }
    }

    /**
     * free device and power
     */
    public boolean free() {
        // Does not check running, so it can be called while a worker is blocked in a device call.
        int result = getDeviceAPI().MorphoFingerFree(config.getDeviceName());

        if (result == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "free() err:" + result);
            return false;
        }

    }

    /**
     * 停止采集特征操作
     */
    public boolean stopPtCapture() {
        // All three stop methods send the same device cancel. They do not clear running; the worker
        // does that when its blocking call returns.
        return morphoCancel();
    }

    /**
     * 停止录入操作
     */
    public boolean stopEnroll() {
        return morphoCancel();
    }

    /**
     * 停止识别指纹操作
     */
    public boolean stopIdentification() {
        return morphoCancel();
    }

    /**
     * 图像采集，生成特征模板，加密
     */
    public void startPtCapture(boolean encryptflag) {

        if (isDebug) Log.i(TAG, "StartPtCapture =>running=" + running);
        // running is static and shared by all three operations, so any running one blocks the
        // others. The second caller gets status 202 through its own type's callback. The worker
        // clears the flag at the end of run().
        if (running) {
            sendMsg(202, iPTCAPTURE);
            return;
        }

        // The flag is set before the worker starts, so a start call made after this returns
        // already sees the module as busy.
        running = true;
        new ThreadPtCapture(encryptflag).start();

    }

    /**
     * 指纹录入
     */
    public void startEnroll(int id, String Name) {

        if (isDebug) Log.i(TAG, "startEnroll =>running=" + running);
        if (running) {
            sendMsg(202, iENROLL);
            return;
        }

        running = true;
        // The id and name are checked inside the worker, so a bad input still arrives as callbacks
        // rather than as a return value.
        new ThreadEnroll(id, Name).start();

    }

    /**
     * 识别指纹
     */
    public void startIdentification() {
        if (isDebug) Log.i(TAG, "startIdentify =>running=" + running);
        if (running) {
            sendMsg(202, iIDENTIFICATION);
            return;
        }

        running = true;
        new ThreadIdentification().start();

    }

    /**
     * Captures one finger and returns its template. resultCode starts as failure and is
     * overwritten by getData.
     */
    class ThreadPtCapture extends Thread {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE;

        /**
         * Maps the boolean to the 0x01 or 0x00 encryption flag that morphoCapture passes to the
         * device.
         */
        private ThreadPtCapture(boolean flag) {
            if (flag) {
                encryptflag = 0x01;
            } else {
                encryptflag = 0x00;
            }
        }

        @Override
        public void run() {
            // Starts a poller that relays the module's progress codes while the blocking capture
            // runs. Both threads read isRunMessage.
            isRunMessage = true;
            MorphoMessage m = new MorphoMessage(iPTCAPTURE);
            m.start();
            byte[] data = getData(encryptflag);
            // Clearing the flag ends the poller loop at its next check, at most one 20 ms sleep
            // later.
            isRunMessage = false;

            if (data == null) {
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            } else {
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            }

            // Cleared only after the final message is posted, so a new start cannot overlap the
            // report of this one.
            running = false;
        }

        /**
         * 抓拍图像，获取特征数据
         */
        private byte[] getData(char encryptflag) {
            int iStatus = 0;

            // 0x100 plus one is 0x101, which exceeds 0xFF, so getCount wraps it and returns 0x00.
            mCount = 0x100;
            byte[] buff = morphoCapture(getCount(), encryptflag);

            // The first 4 bytes hold the status. A negative status is a device error and 0 is
            // success; a positive status is also treated as failure, and its code is reported
            // through messageInfo.
            iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));

            if (iStatus < 0) {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            } else if (iStatus == 0) {
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);

                // Bytes 4 to 7 hold the template length. For a length of 512, the template is
                // bytes 8 to 519 of the buffer.
                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                byte[] template = Arrays.copyOfRange(buff, 8, 8 + templateSize);

                return template;
            } else {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            }
        }
    }

    /**
     * Stores a fingerprint on the module under the given id and name, reporting the device status
     * and then a true or false result.
     */
    class ThreadEnroll extends Thread {
        int id = 0;
        String Name = "";

        private ThreadEnroll(int id, String Name) {
            this.id = id;
            this.Name = Name;
        }

        @Override
        public void run() {

            // A negative id or an empty name skips the device call. Status 203 ("failure") is
            // sent, followed by a failed completion.
            if (id < 0 || Name.isEmpty()) {
                sendMsg(203, iENROLL);
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLL);
                running = false;
                return;
            }

            if (enroll()) onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLL);
            else onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLL);

            running = false;
        }

        /**
         * 注册指纹
         */
        private boolean enroll() {
            mCount = 0x100;
            int iStatus = morphoEnroll(id, Name, getCount());
            // Reported on success too, so the callback sees messageInfo with code 0 ("success")
            // before onComplete.
            sendMsg(iStatus, iENROLL);
            if (iStatus < 0) {
                return false;
            } else {
                if (iStatus == 0) return true;
                else return false;
            }
        }
    }

    /**
     * Identifies the finger on the sensor and reports the stored id and name on a match.
     */
    class ThreadIdentification extends Thread {

        @Override
        public void run() {

            String[] result = getData();
            if (isDebug) Log.i(TAG, "getData()执行完成");

            if (result == null) {
                // Every failure completes with RESULT_STATUS_NO_MATCH. The device's actual code
                // has already reached messageInfo from getData.
                onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH, iIDENTIFICATION);
            } else {
                onComplete(true, result[0], result[1], null, RESULT_STATUS_SUCCESS, iIDENTIFICATION);
            }

            running = false;
        }

        /**
         * 识别指纹
         */
        public String[] getData() {
            mCount = 0x100;
            String[] result = morphoIdentify(getCount());

            // morphoIdentify returns two elements (id, name) only on success. Otherwise it returns
            // one element holding the status as text.
            if (result.length == 2) {
                if (isDebug) Log.i(TAG, "ThreadIdentification 11");
                sendMsg(0, iIDENTIFICATION);
                return result;
            } else {
                if (isDebug) Log.i(TAG, "ThreadIdentification 22");
                sendMsg(Integer.parseInt(result[0]), iIDENTIFICATION);
                return null;
            }
        }
    }


    /**
     * 获取指纹模块的版本信息
     */
    public synchronized String getMorphoDescriptor() {
        // Reply layout: 4-byte status, 4-byte length, then the version text. A non-zero status
        // yields an empty string.
        byte[] result = getDeviceAPI().MorphoDescriptor();

        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);

        if (iStatus == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] version = Arrays.copyOfRange(result, 8, 8 + iLen);
            // The bytes are decoded with the platform default charset.
            return new String(version);
        } else {
            return "";
        }
    }


    /**
     * 图像采集，生成特征模板
     *
     * @param flag 没有使用,是0x00
     */
    private byte[] morphoCapture(char flag, char encryptflag) {

        return getDeviceAPI().MorphoCapture(flag, encryptflag);
    }

    /**
     * 注册指纹，传入指纹id和姓名
     */

    private int morphoEnroll(int id, String Name, char flag) {
        // Builds length-prefixed char arrays. For example, id 42 with name "xy" becomes
        // {2,'4','2'} and {2,'x','y'}.
        char[] idArr = String.valueOf(id).toCharArray();
        char[] firstNameArr = Name.toCharArray();
        char[] idArrs = new char[idArr.length + 1];
        char[] firstNameArrs = new char[firstNameArr.length + 1];
        // The length is stored as a single char at index 0, and the characters follow from index
        // 1.
        idArrs[0] = (char) idArr.length;
        for (int i = 0; i < idArr.length; i++) {
            idArrs[i + 1] = idArr[i];
        }
        firstNameArrs[0] = (char) firstNameArr.length;
        for (int i = 0; i < firstNameArr.length; i++) {
            firstNameArrs[i + 1] = firstNameArr[i];
        }

        int result = getDeviceAPI().MorphoEnroll(flag, idArrs, firstNameArrs);

        // Returns 0 on success, or the device code unchanged, which the enroll worker reports
        // through messageInfo.
        if (result == 0) {
            Log.i(TAG, "morphoEnroll() succ");
            return 0;
        } else {
            Log.e(TAG, "morphoEnroll() err:" + result);
            return result;
        }
    }

    /**
     * 加载密钥，截取或补零至24字节
     */
    public synchronized boolean setMorphoLoadKs(byte[] keybuf) {
        // A null or empty key is rejected without calling the device.
        if (keybuf == null || keybuf.length == 0) return false;

        byte[] tempKey = new byte[24];

        // A longer key is cut to its first 24 bytes. For example, a 30-byte key loses bytes 24 to
        // 29.
        if (keybuf.length > 24) {
            tempKey = Arrays.copyOfRange(keybuf, 0, 24);
        } else if (keybuf.length < 24) {
            // A shorter key is zero-padded. For example, a 10-byte key leaves bytes 10 to 23 as 0.
            for (int k = 0; k < keybuf.length; k++) {
                tempKey[k] = keybuf[k];
            }
        } else {
            // An exact 24-byte key is passed as the caller's own array, not a copy.
            tempKey = keybuf;
        }

        if (getDeviceAPI().MorphoLoadKs(tempKey) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取指纹S/N
     */
    public synchronized String getMorphoPIDSN() {
        // Same reply layout as getMorphoDescriptor: 4-byte status, 4-byte length, then the serial
        // text, or an empty string on a non-zero status.
        byte[] result = getDeviceAPI().MorphoPIDSN();

        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);

        if (iStatus == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] sn = Arrays.copyOfRange(result, 8, 8 + iLen);
            return new String(sn);
        } else {
            return "";
        }
    }

    /**
     * 擦除所有用户特征模板
     */
    public synchronized boolean morphoEraseAllBase() {
        // Refuses while any operation runs and reports busy status 202 through the enroll
        // callback, not through the return value alone.
        if (running) {
            sendMsg(202, iENROLL);
            return false;
        }
        if (getDeviceAPI().MorphoEraseAllBase() == 0) {
            return true;
        } else {
            return false;
        }


    }


    /**
     * 取消操作
     */
    private boolean morphoCancel() {

        // Asks the module to abort its current command, which makes the worker's blocking call
        // return. Only a 0 reply counts as success.
        if (getDeviceAPI().MorphoCancel() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 识别指纹
     *
     * @param flag 没有使用 是 0x00
     */
    private String[] morphoIdentify(char flag) {
        if (isDebug) Log.i(TAG, "morphoIdentify() begin");
        // Blocks until the module answers, or until morphoCancel aborts the command.
        byte[] result = getDeviceAPI().MorphoIdentify(flag);
        if (isDebug) Log.i(TAG, "morphoIdentify() end");
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);

        if (iStatus == 0) {
            int len;
            // Success layout: status in bytes 0 to 3, id length in byte 4, id from byte 5, then a
            // name-length byte, then the name. An id length of 3 gives id bytes 5 to 7, the name
            // length at byte 8, and the name starting at byte 9.
            int idIndex = 5;
            // user ID
            len = result[4] & 0xFF;
            int idEnd = idIndex + len;
            byte[] id = Arrays.copyOfRange(result, idIndex, idEnd);
            // name
            int nameIndex = idEnd + 1;

            int nameEnd = nameIndex + (result[idEnd] & 0xFF);
            byte[] fName = Arrays.copyOfRange(result, nameIndex, nameEnd);

            char[] idc = StringUtility.bytesTochars(id, id.length);
            char[] name = StringUtility.bytesTochars(fName, fName.length);

            String[] strArr = {new String(idc), new String(name)};
            if (isDebug) Log.i(TAG, "morphoIdentify() ok");
            return strArr;

        } else {
            Log.e(TAG, "morphoIdentify() err:" + iStatus);
            // On failure the status is returned as the single element, and getData parses it back
            // to an int.
            String[] resultS = {String.valueOf(iStatus)};
            return resultS;
        }
    }

    /**
     * 图像采集对应的flag
     */
    private synchronized char getCount() {
        // Increments and wraps past 0xFF back to 0x00. It is synchronized so concurrent callers
        // each see a whole step.
        mCount++;
        if (mCount > 0xFF) {
            mCount = 0x00;
        }
        return mCount;
    }

    /**
     * Written by the capture worker and read by MorphoMessage to keep polling. Only capture starts
     * a poller.
     */
    boolean isRunMessage = false;

    /**
     * Polls the module's progress status and forwards each change to the callback of the given
     * operation type.
     */
    private class MorphoMessage extends Thread {
        int type = iPTCAPTURE;

        public MorphoMessage(int itype) {
            type = itype;
        }

        public void run() {
            // Starts at 0, so a first reading of 0 is not reported. Only changes are forwarded,
            // which keeps a repeated code from flooding the callback.
            int oldstatus = 0x00;
            while (isRunMessage) {
                int isstatus = getDeviceAPI().MorphoFingerMessage();
                // A reading of -1 is skipped and does not replace oldstatus.
                if (isstatus != -1 && oldstatus != isstatus) {
                    oldstatus = isstatus;
                    sendMsg(isstatus, type);
                    if (isDebug) Log.i(TAG, "MorphoMessage  isstatus=" + isstatus);
                }

                try {
                    // Polls roughly every 20 ms. An interrupt is only logged, and the loop goes on
                    // while isRunMessage stays true.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Maps a status code to display text for messageInfo. Negative codes are device errors, 100 to
     * 110 are finger guidance, and 201 to 203, 248 and 252 are operation results.
     */
    public synchronized String getStatusMsg(int status) {
        String morphoErrStatus = "";

        switch (status) {
            case 0:
                morphoErrStatus = "success";
                break;
            case -1:
                morphoErrStatus = "ILV_Init failed";
                break;
            case -2:
                morphoErrStatus = "ILV_AddValue  failed";
                break;
            case -3:
                morphoErrStatus = "ILV Send  failed";
                break;
            case -4:
                morphoErrStatus = "Receive ILV answer  failed";
                break;
            case -5:
                morphoErrStatus = "Analyse ILV failed";
                break;
            case -6:
                morphoErrStatus = "Async_Event failed";
                break;
            case -7:
                morphoErrStatus = "An ILV error occurred, An unexpected error occurred during the execution of the command.";
                break;
            case -8:
                morphoErrStatus = "Authentication or Identification failed.";
                break;
            case -9:
                morphoErrStatus = "Security Protection Triggered";
                break;
            case -10:
                morphoErrStatus = "The database is full";
                break;
            case -11:
                morphoErrStatus = "The database is empty.";
                break;
            case -12:
                morphoErrStatus = "The flash can not be accessed";
                break;

            case 100:
                morphoErrStatus = "Processing, please keep finger on the sensor";
                break;

            case 101:
                morphoErrStatus = "User must move his finger up.";
                break;

            case 102:
                morphoErrStatus = "User must move his finger down. ";
                break;

            case 103:
                morphoErrStatus = "User must move his finger to the left. ";
                break;

            case 104:
                morphoErrStatus = "User must move his finger to the right. ";
                break;

            case 105:
                morphoErrStatus = "Finger image is too small. ";
                break;

            case 106:
                morphoErrStatus = "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";
                break;

            case 107:
                morphoErrStatus = "Remove your finger";
                break;

            case 108:
                morphoErrStatus = " The whole finger acquisition is completed with success.";
                break;

            case 109:
                morphoErrStatus = " The finger has been detected by hardware DTPR.";
                break;

            case 110:
                morphoErrStatus = "Processing, please keep finger on the sensor";
                break;

            case 201:
                morphoErrStatus = "stop";
                break;

            // Sent by the start methods and by morphoEraseAllBase when running is already set.
            case 202:
                morphoErrStatus = "Fingerprint module busy";
                break;

            // Sent by the enroll worker when the id is negative or the name is empty.
            case 203:
                morphoErrStatus = "failure";
                break;

            case 252:
                morphoErrStatus = "UserID is not valid.";
                break;

            case 248:
                morphoErrStatus = "User has already been enrolled.";
                break;
            default:
                // An unlisted code still yields readable text that contains the raw number.
                morphoErrStatus = "Message codes：" + status;
                break;

        }
        return morphoErrStatus;
    }
}
