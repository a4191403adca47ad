/*
 * Builds and sends one outgoing message job (command 31 by default) to the server and handles the
 * server's reply. An init method first fills sendBuf with a command byte, a size field, a 24-byte
 * header of six ints and the payload. activate then closes the size, writes the buffer through the
 * client and reads one reply command. IsCorrectCmd handles that reply: it stores the returned CIPM
 * data, may add the message to the ignore list and syncs the clock. After that MainSubscr is told
 * the data was sent. Set ttl before calling an init method, because its value is copied into the
 * header at that moment.
 */
package ru.talvovan.saharprom.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AutoAwayController;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * фоновая задача для отсылки данных на сервер
 */
public class NJobOnlineSend extends NJob {
    /**
     * Filled from the server's CIPM reply in IsCorrectCmd; getBytesAsRIPM reuses its serID, numID
     * and msgTypeOrDate to build the local copy.
     */
    public NJob.CIPM cipm = new NJob.CIPM();
    /**
     * Saved to and restored from the job's extra properties under tagWLR;
     * setIsAutoIgnoreDuplicate(true) clears it.
     */
    public boolean waitForLocalRIPM = true;
    protected RVSBuf sendBuf = new RVSBuf();

    /**
     * Written into the last header int by the init methods and into the last int of the non-type-4
     * RIPM header, so it must be set before those calls.
     */
    public int ttl = 0;
    private boolean isAutoIgnoreDuplicate = false;
    private int msgType;
    private int objID;

    /**
     * Replaced on every getBytesAsRIPM call and read only there.
     */
    private RVSBuf tempOut;

    public NJobOnlineSend() {
        super();
        this.jobCmd = 31;
        msgType = 0;
        objID = 0;
    }

    public NJobOnlineSend(int msgType, int objID) {
        super();
        this.jobCmd = 31;
        this.msgType = msgType;
        this.objID = objID;
    }

    /**
     * Unlike the other constructors, jobCmd comes from the caller and the buffer is filled at once
     * from a ready byte array.
     */
    public NJobOnlineSend(int jobCmd, int msgType, int objID, int dest_serID, int dest_numID, byte[] buf) {
        init(jobCmd, msgType, objID, dest_serID, dest_numID, buf);
    }

    /**
     * тип сообщения, такой как отправляется
     **/
    public int getMsgType() {
        return msgType;
    }

    /**
     * базовый тип сообщения, без учета TAGов
     */
    public int getBaseMsgType() {
        return NConst.getBaseType(msgType);
    }

    public int getObjID() {
        return objID;
    }

    /**
     * Resets sendBuf to exactly the given bytes and rewinds it; the destination ids land in
     * locSerID/locNumID, which the header-writing methods otherwise write as the sender fields.
     */
    public void init(int jobCmd, int msgType, int objID, int dest_serID, int dest_numID, byte[] buf) {
        this.jobCmd = (byte) jobCmd;
        this.msgType = msgType;
        this.objID = objID;
        this.locSerID = dest_serID;
        this.locNumID = dest_numID;
        sendBuf.clear();
        sendBuf.write(buf);
        sendBuf.setPosition(0);
    }

    public RVSBuf getSendBuf() {
        return sendBuf;
    }

    @Override
    public void toStringBuilder(StringBuilder st) {
        // Only non-zero fields are printed, each as name=value plus a comma, before the base class
        // adds its own; msgType 4 and objID 7 give "mType=4,objID=7," and then the base text.
        if (msgType != 0) {
            st.append("mType");
            st.append('=');
            st.append(msgType);
            st.append(',');
        }
        if (objID != 0) {
            st.append("objID");
            st.append('=');
            st.append(objID);
            st.append(',');
        }
        if (locSerID != 0) {
            st.append("locSerID");
            st.append('=');
            st.append(locSerID);
            st.append(',');
        }
        if (locNumID != 0) {
            st.append("locNumID");
            st.append('=');
            st.append(locNumID);
            st.append(',');
        }
        super.toStringBuilder(st);
    }

    /**
     * Возвращает содержимое, которое полкучатель получает
     * Метод для сообщений а не для пометок о прочтении и прочего
     *
     * @throws java.io.UnsupportedEncodingException
     */
    public String extractSentData() throws UnsupportedEncodingException, EOFException {
        // Layout read: byte 0 is the command, bytes 1-4 the size, then 24 header bytes; the size
        // covers header plus text, so a size of 34 leaves 10 bytes of text. The buffer position is
        // moved, so a caller that writes afterwards must reposition it.
        RVSBuf inBuf = getSendBuf();
        inBuf.setPosition(1);
        int lDataSize = inBuf.readInt();
        inBuf.skip(24);  // пропускаем шесть полей заголовка
        return inBuf.readText(lDataSize - 24);
    }

    public byte[] getBytesAsRIPM(){
        byte[] res;
        // Capacity is the whole buffer minus the command byte and the size field, i.e. 24 header
        // bytes plus payload; a 39-byte sendBuf with 10 payload bytes gives 34.
        tempOut = new RVSBuf(sendBuf.getSize()-5);//один байтнашчем команду которая дальше будет пропущена и 4 - место для размера данных
        tempOut.setPosition(0);
        // When the type or its base type is 4, the header keeps the original type and objID. For
        // other types, the server's msgTypeOrDate fills both the type and the date slots, and ttl
        // takes the last slot.
        if (msgType==4 || NConst.getBaseType(msgType)==4) {
            tempOut.writeIntArr(cipm.serID, cipm.numID, NClient.currentUserID(), msgType, cipm.msgTypeOrDate, objID);
        } else {
            tempOut.writeIntArr(cipm.serID, cipm.numID, NClient.currentUserID(), cipm.msgTypeOrDate, cipm.msgTypeOrDate, ttl);
        }
        //нулевой байт с командой нужно пропустить, еще 4 байта размера данных и 24 байта заголовка
        sendBuf.setPosition(29);
        // Appends the payload, from offset 29 to the end of sendBuf, after the new header.
        tempOut.write(sendBuf.getBuf(), sendBuf.getPosition(), sendBuf.available());
        tempOut.setPosition(0);
        res = tempOut.getBytes();
        return res;
    }

    /**
     * Устанавливает/снимает включение сообщения в список игнорирования, если
     * такое получение принято сервером
     * @param _isAutoIgnoreDuplicate
     */
    public void setIsAutoIgnoreDuplicate(boolean _isAutoIgnoreDuplicate){
        // Turning it on also clears waitForLocalRIPM; turning it off leaves that flag as it was.
        isAutoIgnoreDuplicate = _isAutoIgnoreDuplicate;
        if (_isAutoIgnoreDuplicate){
            waitForLocalRIPM = false;
        }
    }

    @Override
    boolean IsCorrectCmd(NClient client, byte cmd, byte startCmd) throws IOException, NException, InterruptedException {
        // A CIPM reply carries the server's ids for the message and a time value. For plain send
        // jobs, the message id is first added to MainSubscr's ignore list when auto-ignore is on,
        // and the time is then used to sync the local clock.
        if (cmd == NConst.cmdCIPM) {
            readCIPM(client, cipm);
            if (jobCmd == 31) {
                /* синхронизируем текущее время с сервером*/
                int timeRecv = cipm.msgTypeOrDate;
                if (isAutoIgnoreDuplicate){
                    MainSubscr.addMsgToIgnoreList(cipm.serID, cipm.numID);
                }
                NClient.doSyncDateTimeWithServer(timeRecv);
            }
            return true;
        } else if (cmd == NConst.cmdOK) {
            // An OK reply carries no ids, so only the stored error code is cleared.
            if (cipm != null) {
                cipm.errorCode = 0;
            }
            return true;
        }

        // Any other command is judged by the base class.
        return super.IsCorrectCmd(client, cmd, startCmd);
    }

    @Override
    public void activate(NClient client) throws IOException, NException, InterruptedException {
        // The base activation runs first; the size field is finalized only afterwards, just before
        // writing.
        super.activate(client);
        // дописать размер и вернуть буфер в начальное положение
        sendBuf.endWriteSizedBuf();
        client.getWriter().writeBuf(sendBuf, description);
        client.getWriter().flush();
        // Exactly one reply command is read; how it is judged decides whether the success path
        // below runs.
        byte cmd = client.getReader().readCmd(0); // как раз ACK_SERVERSEND
        // On a rejected reply the method returns without copying the error or notifying
        // MainSubscr.
        if (!IsCorrectCmd(client, cmd, NConst.cmdCIPM)) return;
        // A server error from the CIPM is copied only when the job has no error of its own.
        if (cipm != null && errorCode == 0 && cipm.errorCode != 0) {
            errorCode = cipm.errorCode;
        }
        MainSubscr.getInstance();
        MainSubscr.onSIPMDataSent(this);
    }

    /**
     * формирует буфер для дальнейшей пересылки инициализируя его строкой данных
     * @param dest_objID
     * @param msg_type
     * @param data
     */
    public void initSendStr(int dest_objID, int msg_type, String data) {
        this.msgType = msg_type;
        this.objID = dest_objID;
        // Written in order: command 31, size field, sender serID and numID, destination, type,
        // current time for the server, ttl, then the string; endWriteSizedBuf fills in the size.
        // The buffer is appended to, not cleared, so call this on a fresh job.
        sendBuf.writeCmd(31);
        sendBuf.beginWriteSizedBuf();
        sendBuf.writeInt(locSerID);
        sendBuf.writeInt(locNumID);
        sendBuf.writeInt(dest_objID);  //! dest_obj_ids
        sendBuf.writeInt(msg_type);
        sendBuf.writeInt(AutoAwayController.getTimeRecvForServer());
        sendBuf.writeInt(ttl);
        sendBuf.writeStr(data);
        sendBuf.endWriteSizedBuf();
    }

    /** заголовок сообщения без данных. данные нужно будет записать потом в
     * sendBuf
     * @param dest_objID
     * @param msg_type
     */
    public void  initSendBufShortHeader(int dest_objID, int msg_type){
        // Leaves the size block open: the caller writes the payload into sendBuf and then calls
        // endWriteSizedBuf, as initSendBuf does.
        this.msgType = msg_type;
        this.objID = dest_objID;
        sendBuf.writeCmd(31);
        sendBuf.beginWriteSizedBuf();
        sendBuf.writeInt(locSerID);
        sendBuf.writeInt(locNumID);
        sendBuf.writeInt(dest_objID);  //! dest_obj_ids
        sendBuf.writeInt(msg_type);
        sendBuf.writeInt(AutoAwayController.getTimeRecvForServer());
        sendBuf.writeInt(ttl);
    }

    public void  initSendBuf(int dest_objID, int msg_type, byte[] data){
        initSendBufShortHeader(dest_objID, msg_type);
        sendBuf.write(data);
        sendBuf.endWriteSizedBuf();
    }



    /**формирует буфер для дальнейшей пересылки инициализируя его строкой
     * CMD_SEND = 31*/
    public void initSendText(int dest_objID, int msg_type, String data) {
        this.msgType = msg_type;
        this.objID = dest_objID;
        sendBuf.writeCmd(31);
        sendBuf.beginWriteSizedBuf();
        sendBuf.writeInt(locSerID);//источник
        sendBuf.writeInt(locNumID);
        sendBuf.writeInt(dest_objID);
        sendBuf.writeInt(msg_type);
        sendBuf.writeInt(AutoAwayController.getTimeRecvForServer());
        sendBuf.writeInt(ttl);
        // An encoding failure is logged rather than thrown, and the size block is still closed.
        try {
            sendBuf.writeText(data);
        } catch (UnsupportedEncodingException e) {
            RVSLog.logExceptStackTrace(e);

        }
        sendBuf.endWriteSizedBuf();
    }

    /**
     * создает буфер для запроса подписки на сообщения пользователя
     * CMD_SUBSCRIBE_PM = 34;put(dest_ids | msg_type)*/
    public void initSubscribePM(int dest_objID, int msg_type) {
        // Unlike the send layouts, this writes command 34 and four ints with no size field.
        sendBuf.writeCmd(34);
        sendBuf.writeInt(locSerID);
        sendBuf.writeInt(locNumID);
        sendBuf.writeInt(dest_objID);
        sendBuf.writeInt(msg_type);
    }

    /**
     * Same four-int body as initSubscribePM, but with any command byte.
     */
    public void initCmd(int dest_objID, int msg_type, byte cmd) {
        sendBuf.writeCmd(cmd);
        sendBuf.writeInt(locSerID);
        sendBuf.writeInt(locNumID);
        sendBuf.writeInt(dest_objID);
        sendBuf.writeInt(msg_type);
    }

    @Override
    public void loadExtra(HashMap<String, String> info_set_varproperties) {
        super.loadExtra(info_set_varproperties);
        // True only when tagWLR holds a non-empty value; a missing key gives false, overriding the
        // field's default.
        waitForLocalRIPM = !StringEx.strIsEmpty(info_set_varproperties.get("tagWLR"));
    }

    @Override
    public void saveExtra(HashMap<String, String> values) {
        super.saveExtra(values);
        // Only a true flag is stored, and loadExtra reads that back as true.
        if (waitForLocalRIPM) {
            values.put("tagWLR", "true");
        }
    }

    /**
     * возвращает текст сообщения который послбдейм не отправлен
     */
    public String getSendText() {
        // Same read as extractSentData, but any failure is logged and an empty string is returned.
        String res = "";
        try {
            RVSBuf in = getSendBuf();
            in.setPosition(1);
            int lDataSize = in.readInt();
            in.skip(24);  // пропускаем шесть полей заголовка
            res = in.readText(lDataSize - 24);

        } catch (Exception ex) {
            RVSLog.logError("NJOS", toString()+" getSendText error", ex);
        }
        return res;
    }

}
