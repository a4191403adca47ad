/*
 * Holds the protocol's numeric constants (base and sub message types, stored-object sub-types,
 * command bytes and error codes) along with static helpers that read them. A message type packs a
 * base type in its low byte and a sub-type in the bits above it: getMsgType builds the value, and
 * getBaseType and getSubType take it apart. A size word carries a compression flag in its top bit,
 * which isCompressed tests and getCompressedSize strips. Error codes are turned into Russian text
 * and checked against two fixed lists, one deciding whether reconnecting is allowed and one
 * whether the failure needs authorization. A shared static counter hands out increasing ids.
 */
package ru.talvovan.saharprom.network;

public class NConst {
    /**
     * Base types are all below 256, so each fits in the low byte that getBaseType extracts from a
     * packed message type.
     */
    public static final int BASE_TYPE_MSG_ONLINE_STATUS = 1;
    public static final int BASE_TYPE_MSG_LIVE_MSG = 2;
    public static final int BASE_TYPE_STORED_OBJECT = 3;
    public static final int BASE_TYPE_MSG = 4;
    public static final int BASE_TYPE_SERVER_OBJECT = 5;
    public static final int BASE_TYPE_BLACK_LIST = 14;

    public static final int BASE_TYPE_MSG_STATUS = 12;
    public static final int BASE_TYPE_STORED_TABLE_OBJECT = 15; // таблицы (узлы)
    public static final int BASE_TYPE_STORED_TABLE_OBJECT_WH = 16;
    public static final int BASE_TYPE_SHORT = 8;
    public static final int BASE_TYPE_SHORT_GUID = 9;


    public static final int MSG_TYPE_MARKS = 99;     // CMdMarkS
    public static final int MSG_TYPE_FORUM = 103;     // CMsgForumOld
    public static final int MSG_TYPE_TALVOVAN_FORUM = 104;

    /**
     * Sub-types are shifted left by 8 in getMsgType, so they live above the base byte. For
     * example, SUB_TYPE_NOTES 61 with base 3 gives 3 + 61*256 = 15619.
     */
    public static final int SUB_TYPE_NOTES = 61;
    public static int SUB_TYPE_OO_CONTACTS = 24;  // передача контактной информации
    public static int SUB_TYPE_OO_TALVOVAN_PRESENTITY = 5;   // подписчик от бизона
    public static final int SUB_TYPE_OO_REMIND_USERS = 36;  // процесс напоминание о событии
    public static final int SUB_TYPE_OO_ATTON_USERS= 37;    // процесс Внимание
    /**
     * 0x22B is 555, which is larger than one byte. getMsgType still shifts it past the base byte,
     * so getSubType recovers it intact.
     */
    public static final int SUB_TYPE_TALVOVAN_MATERIAL_MSG = 0x22B;    // сообщение об изменении материала
    public static final int SUB_TYPE_UCB_MSG = 50;  // сообщение о привязке контрагента в УЦб

    public static final int SUB_TYPE_FORUM_SUBSCR = 0x1f;
    public static final int SUB_TYPE_FORUM_READING = 0x2f;   // маркер времени прочтения форумов

    /**
     * These are negative client-side codes. Only some of them have a case in getServerErrorText;
     * the rest, such as ERR_NO_INTERNET (-14) or ERR_READ_TIMEOUT (-33), fall to the default text
     * "UnkownSerErr(-14)" and so on.
     */
    public static final int ERR_USR_NEED_AUTHORIZATION = -13;
    public static final int ERR_CONNECTION_NOT_POSSIBLE = -6;
    public static final int ERR_CONNECTION_NOT_POSSIBLE_UNKNOWN = -7;
    public static final int ERR_CONNECTION_NOT_POSSIBLE_DEFAULT = -8;
    public static final int ERR_FAST_GO_ONLINE_CANCELED = -5;
    public static final int ERR_NO_INTERNET = -14;

    public static final int ERR_UPLOAD_ATTACHMENT_FAILED = -19;
    public static final int ERR_UTF8_ENCODING_FAILED = -16;
    public static final int ERR_JOB_ALREADY_EXISTS = -40;
    public static final int ERR_SEND_UCB_TO_TALVOVAN_FAILED = -50;
    public static final int ERR_CRYPT_FAILED = -15;

    public static final int ERR_READ_TIMEOUT = -33;

    /**
     * These two are positive (43 and 44) and share the numbering of server errors;
     * getServerErrorText has text for both, and 0x2C is also on the stop-reconnect list.
     */
    public static final int ERR_USR_OFFLINE = 0x2B;
    public static final int ERR_USR_OFFLINE_ALL = 0x2C;

    public static final int ERRUSR_WRONG_CMD = -1;
    public static final int ERRUSR_WRONG_PWD = -2;
    public static final int ERRUSR_CONNECT_FAILED = -3;
    public static final int ERRUSR_CANCEL = -4;

    /**
     * isServerAllowReconnect refuses a reconnect for these codes. By getServerErrorText they are
     * user cancel (-4), no rights, bad protocol version, wrong login or password, authorization
     * failure, client with this id already running, id on another IP, offline on all devices
     * (0x2C), version must be updated (50) and internal server error (60).
     */
    private static int[] STOP_RECONNECT = {-4, 3, 10, 11, 13, 17, 18, 0x2C, 50,60 };
    /**
     * Both entries mean a wrong login or password: -2 is ERRUSR_WRONG_PWD and 11 is the server's
     * code with the same text.
     */
    private static int[] NO_AUTH = {-2, 11};

    public static final int DEF_LOC_SER_ID_REQUEST_UNKNOWNS = 17;
    public static final int DEF_LOC_SER_ID_REQUEST_ADD_HISTORY = 19;

    public static final int SUB_TYPE_SOFavoriteNotices = 77;

    public static final int SUB_TYPE_StoredObjectTalvovan = 71;
    public static final int SUB_TYPE_StoredObjectForumsPinned = 72;
    public static final int SUB_TYPE_StoredObjMarkFoldersOrder = 335;
    public static final int SUB_TYPE_StoredObjForumsOrder = 337;
    public static final int SUB_TYPE_StoredObjForumsReadInfo = 360;
    public static final int SUB_TYPE_StoredObjForumsReadingModeInfo = 361;
    public static final int SUB_TYPE_StoredObjTalvovanApplications = 333; // заявки от бизона
    public static final int SUB_TYPE_TABLEOBL_PinnedForumMessagesByUser = 113; // Таблица Список закрепления сообщений форума пользователя

    public static final int SUB_TYPE_attentionOnNOTES = 65;

    public static final int SUB_TYPE_colorNotes = 66;
    public static final int SUB_TYPE_remindNotes = 67;
    public static final int SUB_TYPE_deskNotes = 68;
    public static final int SUB_TYPE_posNotes = 69;

    /**
     * Command codes are bytes, all positive. cmdToStr takes an int, so each one widens to the same
     * value when compared there.
     */
    public static final byte cmdOK = 0x01;
    public static final byte cmdERR = 0x02;
    public static final byte cmdEND = 0x03;
    public static final byte cmdHSK = 0x08;

    public static final byte cmdGetHstrStsT = 0x0F;
    public static final byte cmdGetHstrStsN = 0x10;
    public static final byte cmdMarkREAD = 0x11;
    public static final byte cmdMarkUNREAD = 0x12;
    public static final byte cmdGetInfoT = 0x0A;
    public static final byte cmdGetInfoTGuid2 = 0x13;
    public static final byte cmdGetInfoN = 0x0B;

    public static final byte cmdFetchPM = 0x21;
    public static final byte cmdCIPM = 0x1E;
    public static final byte cmdHTTP = 0x0E;
    public static final byte cmdPublicKey = 0x06;
    public static final byte cmdRIPM = 0x20;

    public static final byte cmdGetHstrN = 0x24;
    public static final byte cmdGetOneHistoryMessage = 0x1B;
    public static final byte cmdGetPM = 0x1C;
    public static final byte cmdGetPM4 = 0x32;

    public static final byte cmdGetHstrT = 0x1D;
    public static final byte cmdGetHstrOneUser = 0x26;
    public static final byte cmdGetHistoryN_S3 = 0x3a;
    public static final byte cmdGetHistoryLastMessages = 0x3c;
    public static final byte cmdSubscribePM = 0x22;
    public static final byte cmdUnSubscribePM = 0x23;
    public static final byte cmdSIPM = 0x1F;
    public static final byte cmdDelHistoryMsg = 0x25;
    public static final byte cmdSearch = 0x27;
    public static final byte cmdGetCataloge2 = 0x29;
    public static final byte cmdGetCataloge = 0x28;
    public static final byte cmdFastOnline = 0x19;


    public static final byte cmdHello = 0x52; // auth process
    public static final byte cmdSubscribe4 = 49; // subscribe4 operation
    public static final byte cmdGetInfoTGuid3 = 59;
    public static final byte cmdGetInfoN3 = 0x37;


    /**
     * As an int, 0x80000000 is the sign bit (Integer.MIN_VALUE). A size with the flag set
     * therefore reads as negative until getCompressedSize clears it.
     */
    public static final int COMPRESSED_MARK = 0x80000000;


    /**
     * Public, mutable and shared by every caller; getIncrementID pre-increments it, so the first
     * id handed out is 1001.
     */
    public static int incrementID = 1000;


    /**
     * Covers only some of the commands. Any other value gives "cmd" plus its decimal value; for
     * example, cmdGetPM 0x1C, which has no case, gives "cmd28". Note that cmdGetHstrT is labelled
     * "cmdGetHistoryT" rather than its field name.
     */
    public static String cmdToStr(int cmd) {
        switch (cmd) {
            case cmdCIPM:
                return "cmdCIPM";
            case cmdEND:
                return "cmdEND";
            case cmdERR:
                return "cmdERR";
            case cmdFastOnline:
                return "cmdFastOnline";
            case cmdGetCataloge:
                return "cmdGetCataloge";
            case cmdGetCataloge2:
                return "cmdGetCataloge2";
            case cmdGetHistoryLastMessages:
                return "cmdGetHistoryLastMessages";
            case cmdGetHstrN:
                return "cmdGetHstrN";
            case cmdGetHstrOneUser:
                return "cmdGetHstrOneUser";
            case cmdGetHstrStsN:
                return "cmdGetHstrStsN";
            case cmdGetHstrStsT:
                return "cmdGetHstrStsT";
            case cmdGetHstrT:
                return "cmdGetHistoryT";
            case cmdGetInfoN:
                return "cmdGetInfoN";
            case cmdGetInfoT:
                return "cmdGetInfoT";
            case cmdGetInfoTGuid2:
                return "cmdGetInfoTGuid2";
            case cmdGetInfoTGuid3:
                return "cmdGetInfoTGuid3";
            case cmdGetPM4:
                return "cmdGetPM4";
            case cmdHSK:
                return "cmdHSK";
            case cmdHTTP:
                return "cmdHTTP";
            case cmdHello:
                return "cmdHello";
            case cmdMarkREAD:
                return "cmdMarkREAD";
            case cmdMarkUNREAD:
                return "cmdMarkUNREAD";
            case cmdOK:
                return "cmdOK";
            case cmdPublicKey:
                return "cmdPublicKey";
            case cmdRIPM:
                return "cmdRIPM";
            case cmdSIPM:
                return "cmdSIPM";
            case cmdSearch:
                return "cmdSearch";
            case cmdSubscribe4:
                return "cmdSubscribe4";
            case cmdSubscribePM:
                return "cmdSubscribePM";
        }
        return "cmd" + String.valueOf(cmd);
    }

    public static boolean isCompressed(int size) {
        // Only the top bit is tested, so any negative int counts as compressed; for example,
        // 0x80000400 is compressed and 0x00000400 is not.
        return (size & COMPRESSED_MARK) == COMPRESSED_MARK;
    }

    public static int getCompressedSize(int size) {
        // XOR with the mark clears the flag bit only when isCompressed found it set. For example,
        // 0x80000400 gives 0x400 = 1024, while an unflagged size is returned unchanged.
        return isCompressed(size) ?
                (size ^ COMPRESSED_MARK) :
                size;
    }

    /**
     * Returns 1001, 1002 and so on; the counter is not reset anywhere shown.
     */
    public static int getIncrementID() {
        return ++incrementID;
    }

    /**
     * Returns def when value is null, otherwise the value itself; the result is boxed again, so it
     * is never null.
     */
    public static Integer safeInt(Integer value, int def) {
        return value == null ? def : value;
    }

    public static Long safeLong(Long value, long def) {
        return value == null ? def : value;
    }

    /**
     * The checks run in this order: a code on STOP_RECONNECT always refuses; after that the answer
     * depends on NClient.userSetAndValid() and RVS.authDialogShown(). Both must allow it for the
     * result to be true.
     */
    public static boolean isServerAllowReconnect(int err) {

        // A linear scan of a short fixed list, so the lookup cost does not matter here.
        for (int code : STOP_RECONNECT) {
            if (code == err) return false;
        }

        // Even a code that is not on the stop list gives false when NClient.userSetAndValid() is
        // false.
        if (!NClient.userSetAndValid()) return false;

        // A code that passes both earlier checks still gives false while RVS.authDialogShown() is
        // true.
        return !RVS.authDialogShown();

    }

    /**
     * Returns true only for -2 or 11; every other code, including other auth errors such as 13,
     * gives false.
     */
    public static boolean isServerNeedAuth(int err) {
        for (int code : NO_AUTH) {
            if (code == err) return true;
        }

        return false;
    }

    public static String getServerErrorText(int code) {

        // Local codes share the switch with server codes. ERRUSR_WRONG_CMD (-1) shares the text of
        // server code 1, and codes the switch does not know are formatted by default with their
        // number.
        switch (code) {
            case 0:
                return "все в порядке";
            case ERRUSR_WRONG_CMD:
            case 1:
                return "Неизвестная ошибка";
            case 2:
                return "Неизвестная команда";
            case 3:
                return "Нет соответствующих прав";
            case 4:
                return "Нет такого почтового ящика";
            // Codes 6 and 5 appear out of numeric order, which has no effect in a switch.
            case 6: //old
                return "Нет такого сообщения (old)";
            case 5: //old
                return "Почтовый ящик полон (old)";
            case 7:
                return "Неправильный формат команды";
            case 8:
                return "Не поддерживается этим сервером";
            case 9:
                return "Неправильная группа типов";
            case 10:
                return "Недопустимая версия протокола";
            case 11:
                return "Неверный логин или пароль";
            case 12:
                return "Несуществующий id пользователя";
            case 13:
                return "Ошибка в процессе авторизации на сервер";
            case 14:
                return "Нет такого типа";
            case 15:
                return "Неверная административная запись";
            case 16:
                return "Превышено максимальное количество посланных сообщений";
            case 17:
                return "Уже работает клиент с таким id";
            case 18:
                return "Клиент с таким id использует другой IP (old)";

            case 19:
                return "Этот сервер не может принять это сообщение";
            case 20:
                return "Сжатые данные повреждены";
            case 21:
                return "Ошибка при работе с базой данных(внутренняя ошибка сервера)";
            case 22:
                return "Неверный формат команды";
            case 23:
                return "Неверная подпись под документом";
            case 24:
                return "Неверный сертификат";
            case 25:
                return "Неверный RVSID в запросе на издание сертификата";
            case 26:
                return "Неверный алгоритм подписи";
            case 27:
                return "Ошибка при получении публичного ключа менеджера";
            case 28:
                return "Такой публичный ключ уже используется";
            case 29:
                return "Неверный формат публичного ключа";

            case 30:
                return "Ошибка в расширениях в заявке";
            case 31:
                return "Вторая подпись от менеджера из той же группы";
            case 32:
                return "Ошибка в расширениях";

            case 33:
                return "Нельзя восстановить аннулированный сертификат";

            case 34:
                return "Нет подписки на форум";
            case 35:
                return "Пользователь заблокирован";
            case 36:
                return "Ошибка лицензии сервера";

            case 37:
                return "отправка заблокирована";
            case 38:
                return "невозможно восстановить соединение";

            case 0x28:
                return "объект не изменился";
            case 0x29:
                return "нет такой подписки (C_UNSUBSCRIBE)";

            case 0x2A:
                return "нет такого объекта";
            case 0x2B:
                return "клиент находится в off-line";
            case 0x2C:
                return "клиент вышел в off-line на всех устройствах";
            case 0x2D:
                return "у Вас нет прав выхода в \"Онлайн\"";
            case 0x2f:
                return "нет запрашиваемого сообщения";
            case 50:// запрещенная версия
                return "Необходимо обновить версию приложения";
            // These known codes map to an empty string rather than the default "UnkownSerErr"
            // text, so callers get "" for them.
            case 39:
            case 46:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return "";


            case 60:
                return "Внутренняя ошибка сервера";
            case 61:
                return "Истекло время ожидания";
            case 62:
                return "Внутренняя ошибка сервера, хранение данных";
            case 63:
                return "Внутренняя ошибка сервера, сертификаты и подписи";

            case ERRUSR_CANCEL:
                return "Отменено пользователем";

            case ERRUSR_CONNECT_FAILED:
                return "Не удалось соединиться с сервером";
            case ERRUSR_WRONG_PWD:
                return "Неверный логин или пароль";

            case ERR_UPLOAD_ATTACHMENT_FAILED:
                return "Ошибка загрузки вложения";

            case ERR_UTF8_ENCODING_FAILED:
                return "Кодировка UTF8 не поддерживается";


            case ERR_JOB_ALREADY_EXISTS:
                return "Работа уже существует";


            default:
                return String.format("UnkownSerErr(%d)", code );
        }
    }

    /**
     * This is an arithmetic shift. For 6149 it gives 24; a negative msgType would give a negative
     * sub-type.
     */
    public static int getSubType(int msgType) {
        return msgType >> 8;
    }

    /**
     * Keeps only the low 8 bits. For example, 6149 & 0xFF = 5.
     */
    public static int getBaseType(int msgType) {
        return msgType & 0xFF;
    }

    /**
     * Uses + rather than |, which matches only while baseType stays in 0..255. For example, base 5
     * and sub 24 give 5 + 6144 = 6149, and getBaseType and getSubType return 5 and 24 from it.
     */
    public static int getMsgType(int baseType, int subType) {
        return baseType + (subType << 8);
    }


    /**
     * Returns 1, -1 or 0 by plain comparison with no subtraction, so extreme values such as
     * Integer.MIN_VALUE and Integer.MAX_VALUE cannot overflow.
     */
    public static int compareInt(int one, int two) {
        return one > two ?
                1 :
                one < two ?
                        -1 :
                        0;
    }
}
