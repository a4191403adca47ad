package ru.talvovan.saharprom.network;

import java.util.ArrayList;

import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Фоновая задача для поиска.
 * Результаты приходят без данных сообщений, в них содержатся только ID
 */
public class NJobSearch extends NJobShortMsgRcv {
  public static final String TAG = "NJobSearch";
  public int userID = 0;//пользователь, в сообщениях которого ведется поиск
  public int elID = 0;// 4 байта id элемента сообщения, в дереве сообщений которого ведется поиск
  public int elCatID = 0;// 4 байта categoryID элемента сообщения


  private int dateStart = 0;//дата начала поиска
  /**
   * The server returns at most this many items in one reply.
   */
  private int maxResultCount = 99;// единовремено в QueryResponce от сервера вернется не более maxResultCount элементов
  public String searchText;



    public ArrayList<RVS.IDDate> results = null;
    public RVS.ID.List resultIds = null;

    /** поисковый запрос
     *
     * @param msgType
     * @param elID
     * @param elCatID
     * @param searchText
     */
  public NJobSearch(int msgType, int elID, int elCatID, String searchText ){
      super(NConst.cmdSearch, msgType);
      this.searchText = searchText;
      this.userID = 0;
      this.elID = elID;
      this.elCatID = elCatID;
      initSearhMessages();
  }


  public NJobSearch(int msgType,  int userID, String searchText){
      super(NConst.cmdSearch, msgType);
      this.searchText = searchText;
      this.userID = userID;
      this.elID = 0;
      this.elCatID = 0;
      initSearhMessages();
  }


    @Override
    public void doEvent(int eventCode, int usIDD, int totDone, Object buffer) {
        switch (eventCode) {
            case RVSHandler.RM_NJOB_DONE:
                super.doEvent(eventCode, usIDD, totDone, buffer);
                break;
            case RVSHandler.RM_NJOB_BUFFER: {
                /**
                 * В буфере может быть получено свразу несколько объектов и у каждого свой сиписок
                 * их приходится выделять сдесь
                 */
                RVS.ShortInfo su = new RVS.ShortInfo();
                // Each record begins with a size that covers its short info; the part after the 24
                // bytes read by ShortInfo is skipped so the next record is read from its start.
                rcvBuf.setPosition(0);
                RVSBuf tmpBuf = new RVSBuf();
                try (RVSReader rdr = new RVSReader(rcvBuf.createOutput())) {
                    // Raising logLock keeps this reader's traffic out of the log.
                    rdr.logLock++;
                    while (rdr.available() > 0) {
                        int lSize = rdr.readSize();
                        su.read(rdr);
                        // The lists are created lazily, so they stay null when nothing comes back,
                        // and later buffers append to them instead of replacing them.
                        if (results == null) {
                            results = new ArrayList<>();
                        }
                        if (resultIds == null) {
                            resultIds = new RVS.ID.List();
                        }
                        results.add(new RVS.IDDate(su.serID, su.numID, su.timeRcv));
                        resultIds.addID(su.serID, su.numID);
                        rdr.skip(lSize - 24);

                    }
                    RVSLog.logVerbose(getClass().getSimpleName(), "CMD_BUFFER:done");
                } catch (Exception e) {
                    // A malformed record stops parsing; the results read before it are kept.
                    RVSLog.logWarning("NJobSearch", "dbProcessReceived:read:", e);
                }
                break;
            }
            default:
                break;
        }
    }


    /** формирует в rcvBuf запрос поиска
     */
    public void initSearhMessages() {
        // The request is built in rcvBuf, and the order of the fields is the wire format the
        // server expects.
        rcvBuf.clear();
        //1) задача типа buffer
        rcvBuf.writeCmd(getJobCmd());
        //2) идентификатор пользователя
        rcvBuf.writeInt(userID);

        //3) msgTypes
        rcvBuf.writeInt(msgType);//тип искомых сообщений
        //4) элемент и его категория
        rcvBuf.writeElementGuid(elID, elCatID);
        //5) date start
        rcvBuf.writeInt(dateStart);
        //6) limit
        rcvBuf.writeInt(maxResultCount);
        //7) text
        rcvBuf.writeSizedStr(searchText);
    }
}
