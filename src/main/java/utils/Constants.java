package utils;

/**
 * Константы, используемые в приложение
 */
public class Constants {
    /**
     * Application package name. The prefix of BROADCAST_DISCARD repeats it, so the two must change
     * together.
     */
    public final static String PACKAGE_STRING="com.vzljot.monitor_ursv";
    /**
     * Delay value. The unit is not set here; TIMEOUT below is in milliseconds.
     */
    public final static int DELAY=50;               // Задержка
    public final static int SEND=1;                 // Команва "Отправить"


    public final static String OBJECT_KEY="object";// Ключ для объекта
    public final static String ID_KEY="id";


    /**
     * DISCARD_RECORDS, DISCARD_RECORD and DISCARD are separate codes (1, 0, 2). DISCARD_RECORD
     * shares 0 with SHOW_RECORD, so only the context tells them apart.
     */
    public final static int DISCARD_RECORDS=1;      // Команда "Обнулить записи"
    public final static int DISCARD_RECORD=0;
    public final static int DISCARD=2;
    public final static int SHOW_RECORD=0;

    /**
     * Read and write command codes share one numeric space. WRITE_FLOAT is 0 and the typed writes
     * take 1..6, so a new code must not reuse any of these values.
     */
    public final static int READ_FLOAT=7;           // Команда прочитать регистр FLOAT
    public final static int WRITE_FLOAT=0;          // Команда записать регистр FLOAT

    public final static int READ_REGISTERS=17;      // Команда прочитать регистры
    public final static int READ_ASDV_REGISTERS=18; // Команда прочитать регистры ASDV
    public final static int READ_ALL=22;
    /**
     * Each typed read is 6 above the write for the same type, for example WRITE_SIGNED32=2 and
     * READ_SIGNED32=8. Keep this offset if a type is added.
     */
    public final static int READ_SIGNED32=9;          // Команда прочитать SIGNED32
    public final static int READ_UNSIGNED32=8;      // Команда прочитать UNSIGNED32
    public final static int READ_SIGNED16=11;       // Команда прочитать SIGNED16
    public final static int READ_UNSIGNED16=10;      // Команда прочитать UNSIGNED16
    public final static int READ_SIGNED8=13;       // Команда прочитать SIGNED8
    public final static int READ_UNSIGNED8=12;      // Команда прочитать UNSIGNED8

    public final static int WRITE_SIGNED32=2;          // Команда записать SIGNED32
    public final static int WRITE_UNSIGNED32=1;      // Команда записать UNSIGNED32
    public final static int WRITE_SIGNED16=4;       // Команда записать SIGNED16
    public final static int WRITE_UNSIGNED16=3;      // Команда записать UNSIGNED16
    public final static int WRITE_SIGNED8=6;       // Команда записать SIGNED8
    public final static int WRITE_UNSIGNED8=5;      // Команда записать UNSIGNED8

    public final static int READ_ARCHIVES=19;       // Команда прочитать архивы
    public final static int READ_ASDV_UNSIGNED32=24; // Команда прочитать неподписанные 32 бита

    public final static int READ_ERRORS=32;          // Команда прочитать ошибки
    public final static int WRITE_TEST_REQUEST=33;   // Команда записать запрос
    public final static int READ_MESSAGE=31;         // Команда прочитать ответ

    public final static int READ_CONTAINERS=30;      // Команда прочитать наборы данных (контейнеры)
    public final static int READ_CONTAINER=27;       // Команда прочитать набор данных (контейнер)

    public final static int READ_FLOAT_REGISTERS=29; // Команда прочитать регистры с типом FLOAT

    public final static int READ_UNSIGNED8_REGISTERS=34; // Команда прочитать регистры Holding типа UNSIGNED8
    public final static int READ_UNSIGNED16_REGISTERS=35; // Команда прочитать регистры Holding типа UNSIGNED16
    public final static int READ_CONTROL_INFO=36;

    public final static int READ_CONNECTION_PARAM=37; // Команда прочитать параметры связи
    public final static int WRITE_CONNECTION_PARAM=39; // Команда записать параметры связи
    public final static int READ_MEASURES=38;        // Команда прочитать мгновенные значения

    public final static int READ_ABOUT=40;         // Команда прочитать информацию об устройстве
    public final static int READ_VERSION=42;         // Команда прочитать версию
    public final static int READ_DIAPASONS=44;         // Команда прочитать диапазоны
    public final static int READ_KOEFFICIENT=43;       // Команда прочитать коэффициенты

    public final static int READ_OTS=45;         // Команда прочитать ОТС
    public final static int READ_SERIAL=46;         // Команда прочитать серийный номер
    public final static int READ_DIAMETR=47;        // Команда прочитать внутренний диаметр
    public final static int READ_MODE=48;           // Команда прочитать режим
    public final static int READ_KP=49;                 // Команда прочитать Kр

    public final static int READ_CHECK_SUMM=50;                 // Команда прочитать контрольную сумму
    public final static int READ_NUMBER_OF_RECORDS=51;          // Команда прочитать количество записей в архиве
    public final static int READ_TIME=52;                       // Команда прочитать время и дату
    public final static int READ_Q=53;                          // Команда прочитать Q
    public final static int READ_VP=54;
    public final static int READ_VM=55;
    public final static int READ_F = 56;
    public final static int READ_STATE = 57;

    /**
     * READ_V and WRITE_KP share 58, so a switch over these codes cannot hold both cases. Any
     * handler has to tell them apart by context.
     */
    public final static int READ_V = 58;
    public final static int WRITE_KP = 58;

    /**
     * Several pairs share a value from here on: 59 (READ_UNIVERSAL_OUT_PARAM, READ_WORK_TIME), 60
     * (TASK, READ_NON_ALARM_TIME), 61, 62, 63, 64 and 65. Changing one member of a pair changes
     * how its twin is matched.
     */
    public final static int READ_UNIVERSAL_OUT_PARAM=59;        // Команда прочитать параметры выходов

    public final static int READ_WORK_TIME=59;

    public final static int TASK=60;
    public final static int READ_NON_ALARM_TIME=60;                 // Команда прочитать время безаварийной работы

    public final static int READ_MEASURES_IN_ONE_REQUEST=61;               // Команда прочитать мгновенные значения в одном запросе


    public final static int READ_KP_BLOCK=62;

    /**
     * Shares 61 with READ_MEASURES_IN_ONE_REQUEST.
     */
    public final static int READ_CONNECTION_BLOCK=61;                // Команда прочитать, записать блок параметров связи
    /**
     * Shares 62 with READ_KP_BLOCK.
     */
    public final static int READ_HOUR_ARCHIVE=62;                       // Команда прочитать часовые архивы
    public final static int READ_DIAPASONS_TECH=63;
    /**
     * Shares 63 with READ_DIAPASONS_TECH.
     */
    public final static int READ_DAY_ARCHIVE=63;                        // Команда прочитать суточные архивы
    /**
     * Shares 64 with WRITE_DIAPASONS_TECH.
     */
    public final static int READ_MONTH_ARCHIVE=64;                      // Команда прочитать месячные архивы
    public final static int GET_DATA_ARRAY=65;                          // Команда получить массив данных
    /**
     * Shares 65 with GET_DATA_ARRAY.
     */
    public final static int READ_KOEFFICIENTS_TECH=65;                  // Команда прочитать технологические коэффициенты
    public final static int WRITE_DIAPASONS_TECH=64;

    public final static int WRITE_KOEFFICIENTS_TECH=66;             // Команда записать технологические коэффициенты

    public final static int READ_LORA_DEVICE_ADDRESS=67;                    // Команда прочитать адрес устройства LoRa
    public final static int READ_LORA_DEVEUI=68;             // Команда прочитать EUI
    public final static int READ_LORA_APPSKEY=69;           // Команда прочитать appskey
    public final static int READ_LORA_NWKSKEY=70;            // Команда прочитать nwkskey
    public final static int READ_LORA_APPEUI=71;              // Команда прочитать appeui
    public final static int READ_LORA_ADDITIONAL_SETTINGS=72;                  // Команда прочитать дополнительные параметры, часть 1
    /**
     * Numbered out of order: 85..87 follow the write commands 74..84.
     */
    public final static int READ_LORA_ADDITIONAL_SETTINGS2=87;
    public final static int READ_LORA_NEXT_AIRING_TIME=86;                  // Команда прочитать время следующей вентиляции
    public final static int READ_LORA_SENT_PACKET_COUNT=85;             // Команда прочитать количество переданных LoRa пакетов
    public final static int READ_LORA_ALL_IN_ONE_REQUEST=73;                // Команда прочитать Lora адрес устройства, netskey, appskey, appeui, Lora адрес шлюза, следующие мгновенные значения, кол-во переданных Lora пакетов, время следующей вентиляции, дополнительные параметры, часть 1

    public final static int WRITE_LORA_ADDITIONAL_SETTINGS_OPERATION_MODE=74;  // Команда записать режим работы
    public final static int WRITE_LORA_ADDITIONAL_SETTINGS_DATA_CONFIRMATION=75;        // Команда записать подверждение приёма данных
    public final static int WRITE_LORA_ADDITIONAL_SETTINGS_DUTY_CYCLE=76;               // Команда записать отключение ограничения скважности
    public final static int WRITE_LORA_DEVICE_ADDRESS=77;                    // Команда записать адрес устройства LoRa
    public final static int WRITE_LORA_DEVEUI=78;             // Команда записать EUI
    public final static int WRITE_LORA_APPSKEY=79;            // Команда записать appskey
    public final static int WRITE_LORA_NWKSKEY=80;              // Команда записать nwkskey
    public final static int WRITE_LORA_APPEUI=81;               // Команда записать appeui
    public final static int WRITE_LORA_ADDITIONAL_SETTINGS_INTERVAL=82;          // Команда записать период вентилиции
    public final static int WRITE_LORA_ADAPTIVE_DATA_RATE=83;                   // Команда записать варианты адаптивной скорости передачи
    public final static int WRITE_LORA_DATA_TYPE=84;

    public final static int WRITE_IND_CONTRAST_ID = 88;
    public final static int READ_IND_CONTRAST_ID = 89;

    public final static int WRITE_IND_TIME_WORK_ID = 91;
    public final static int READ_IND_TIME_WORK_ID = 90;

    public final static int WRITE_IND_TIME_UPDATE_ID = 93;
    /**
     * Shares 96 with READ_IND_DATA_VIEW_ID.
     */
    public final static int READ_IND_TIME_UPDATE_ID = 96;

    public final static int WRITE_IND_DIMENSION_ID = 95;
    public final static int READ_IND_DIMENSION_ID = 94;

    public final static int WRITE_IND_DATA_VIEW_ID = 97;
    public final static int READ_IND_DATA_VIEW_ID = 96;



    /**
     * BACK shares 2 with ERROR, and REFRESH shares 1 with SEND. These codes are told apart only by
     * the channel they arrive on.
     */
    public final static int BACK=2;                 // Команва "Назад"
    public final static int REFRESH=1;              // Команда "Обновить"
    public final static int ERROR=2;                // Код ошибки пришедшей информации

    /**
     * CUSTOMTYPE and USERFORMAT are both 3, the same value as SUCCESS.
     */
    public final static int CUSTOMTYPE=3;           // Код формата поле пользовательского типа
    public final static int HEXFORMAT=1;            // Код формата поле hex
    public final static int BINARYFORMAT=2;         // Код формата поле binary
    public final static int USERFORMAT=3;           // Код формата поле пользователя
    public final static int WORDSTATUSFORMAT=15;    // Код формата поле слово состояние
    public final static int CHECKBOXFORMAT=16;    // Код формата поле чек бокса

    /**
     * SUCCESS=3 and ERROR=2 match STATUS_EVENT and STATUS_ERROR by value, but they belong to
     * separate sets.
     */
    public final static int SUCCESS=3;              // Код успешного обмена
    public final static int IDLE=0;                 // Бездействие
    public final static int FOLDER=0;               // Код типа папка
    public final static int PROJECT=1;
    public final static int GROUPFIELD=0;           // Код типа поле группа
    /**
     * Field type codes 21..24 equal TIMEARCHIVETYPE and INDEXARCHIVETYPE below. HashHelper matches
     * TIMEARCHFIELD and ASDVTIMEARCHFIELD against FIELDTYPEKEY.
     */
    public final static int INDEXARCHFIELD=22;      // Код типа поле индексированных архивов
    public final static int TIMEARCHFIELD=21;       // Код типа поле временных архивов
    public final static int ASDVINDEXARCHFIELD=24;  // Код типа поле индексированных архивов ASDV
    public final static int ASDVTIMEARCHFIELD=23;   // Код типа поле временных архивов ASDV
    public final static int ASDVGROUPFIELD=5;       // Код типа поле группа ASDV
    public final static int ASDVREGISTERFIELD=6;    // Код типа поле регистров ASDV
    public final static int ASDVVERSIONFIELD=7;     // Код типа поле версии ASDV
    public final static int TITLEFIELD=8;           // Код типа поле заголовка
    public final static int REGISTERFIELD=1;        // Код типа поле регистра modbus
    public final static int CONTAINERFIELD=9;          // Код типа поле контейнера
    public final static int VERSIONFIELD=2;            // Код типа поле версии

    public final static int MONITOR_PROJECT=0;
    public final static int ASDV_PROJECT=1;         // Код типа проект ASDV
    public final static int BLUETOOTHTRANSACTION=0; // Код типа транзакции буетуз
    public final static int TCPTRANSACTION=1;       // Код типа транзакции TCP
    public final static int NFCVTRANSACTION=2;       // Код типа транзакции NFCV

    public final static int TEST_FUNCTION=8;                    // Тестовая функция
    public final static int GET_TIME_ARCHIVE=15;                    // Команда "Получить временной архив"
    public final static int GET_INDEX_ARCHIVE=16;                    // Команда "Получить индексированный архив"
    public final static int GET_DEVICE_NAME=17;                     // Команда "Получить версию шаблона"
    public final static int IND_SETTING=18;                     // Команда "Настройки индикатора"
    public final static int GET_DEV_NAME=14;                     // Команда "Получить имя устройства для получения его структуры"
    public final static int SAVE_FILE=26;                      // Команда "Сохранить файл в хранилище"
    /**
     * CHECK_CONNECTION and SET_FIRST_RECORD are both 23, and SET_NUMBER_OF_RECORDS shares 24.
     */
    public final static int CHECK_CONNECTION=23;
    public final static int GET_ASDV_DEV_NAME=25;
    public final static int SET_FIRST_RECORD=23;
    public final static int SET_NUMBER_OF_RECORDS=24;

    public final static int TIMEOUT=2000;            // Таймаут соединения (мс)
    public static final String BADTIMEOUT="\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

    public final static String ARCHPATH="/archives/";// Путь хранения данных об архивах

    public final static String ARCHFIELDKEY="archfield";
    public final static String ARCHTYPEKEY="archtype";
    public final static String ARCHFIELDTYPEKEY="archfieldtype";
    public final static String ARCHTIMEFROMKEY="archtimefrom";
    public final static String ARCHTIMETOKEY="archtimeto";
    public final static String ARCHDATEFROMKEY="archdatefrom";
    public final static String ARCHDATETOKEY="archdateto";
    public final static String ARCHFIELDCAPTIONKEY="archfieldcaption";
    /**
     * Same string as ARCHFIELDCAPTIONKEY, so both names read and write one map entry.
     */
    public final static String ARCHCAPTIONKEY="archfieldcaption";
    public final static String ARCHFIELDUSERKEY="archfielduser";
    public final static String ARCHFIELDFORMATKEY="archfieldformat";
    public final static String ARCHFIELDNUMBEROFBYTESKEY="archfieldnumberofbytes";
    public final static String ARCHFIELDDATAKEY="archfielddata";
    public final static String ARCHFIELDHANDLERKEY="archfieldhandler";
    public final static String ARCHFIELDINDEXKEY="archfieldindex";
    public final static String ARCHFIELDIDKEY="archfieldid";

    public final static String ARCHFIELDLISTKEY="archfieldlist";
    public final static String ARCHCOUNTKEY="archcount";
    public final static String ARCHDATAARRAYKEY="archdataarray";
    public final static String ARCHFIRSTKEY="archfirst";
    public final static String ARCHSAVEKEY="archsave";
    public final static String ARCHSTATEKEY="archstate";
    public final static String ARCHIVEKEY="archive";
    public final static String ARCHIDKEY="archid";
    public final static String ARCHNAMEKEY="archname";
    public final static String ARCHNUMKEY="archnum";


    public final static String SAVEARCHIVETYPEKEY="savearchivetype";
    /**
     * The keys from here to the end of this block are for archive save data.
     */
    public final static String SAVEIDKEY="saveid";
    public final static String SAVEARCHIVESTRUCTUREKEY="savearchivestructure";
    public final static String SAVECAPTIONKEY="savecaption";
    public final static String SAVECOMMENTKEY="savecomment";
    public final static String  SAVENUMBEROFRECORDSKEY="savenumberofrecords";
    public final static String  SAVETOTALBYTESNUMBERKEY="savetotalbytesnumber";
    public final static String SAVEFIELDSKEY="savefields";
    public final static String SAVEDATAARRAYKEY="savedataarray";

    public final static String GROUPIDKEY="groupid";
    public final static String TASKIDKEY="taskid";
    public final static String TASKKEY="task";
    public final static String GROUPNAMEKEY="groupname";
    /**
     * These group keys are ints, used as positions from 0 to 4, while the other keys here are
     * strings.
     */
    public final static int GROUPTIMEFROMKEY=2;
    public final static int GROUPTIMETOKEY=3;
    public final static int GROUPDATEFROMKEY=0;
    public final static int GROUPDATETOKEY=1;
    public final static String GROUPSTATEKEY="groupstate";
    public final static int GROUPNUMBEROFRECORDKEY=4;
    public final static String VISIBLEKEY="visible";
    public final static String GROUP_ID="group_id";

    public final static String OBJECTADDRESSKEY="objectaddress";
    public final static String PARAMIDKEY="paramid";
    public final static String PARAMCOUNTKEY="paramcount";
    public final static String VERSIONKEY="version";
    public final static String FIELDTYPEKEY="fieldtype";
    public final static String FIELDCHECKEDKEY="fieldchecked";
    public final static String FIELDENABLEDKEY="fieldenabled";
    public final static String FIELDSHOWKEY="fieldshow";

    public final static String DEVICEKEY="device";
    public final static String PRVERKEY="prver";
    public final static String COMMENTKEY="comment";
    public final static String CAPTIONKEY="caption";
    public final static String TYPEKEY="type";
    public final static String STATUSKEY="status";
    public final static String IDKEY="id";
    public final static String EXPANDEKEY="expand";
    public final static String GROUPKEY="group";
    public final static String CONTAINERKEY="container";
    public final static String REGISTERKEY="register";
    public final static String REGGROUPKEY="reggroup";
    public final static String PATHKEY="path";

    public final static int HOLDINGREGISTERMENU=0;
    public final static int INPUTREGISTERMENU=1;
    public final static int INDEXARCHIVEMENU=2;
    public final static int TIMEARCHIVEHOURMENU=3;
    public final static int VERSIONMENU=4;
    public final static int INDEXARCHIVESAVEDMENU=5;
    public final static int TIMEARCHIVEHOURSAVEDMENU=6;
    public final static int GROUPMENU=7;
    /**
     * HOURMIN shares 9 with ASDVDAYMENU.
     */
    public final static int HOURMIN=9;
    public final static int ASDVHOURMENU=8;
    public final static int ASDVDAYMENU=9;
    public final static int ASDVCUSTOMMENU=10;
    public final static int TIMEARCHIVEDAYMENU=11;
    public final static int TIMEARCHIVEMONTHMENU=12;
    public final static int TIMEARCHIVEDAYSAVEDMENU=13;
    public final static int TIMEARCHIVEMONTHSAVEDMENU=14;
    /**
     * DEVICEVERSIONTYPE shares 11 with TIMEARCHIVEDAYMENU.
     */
    public final static int DEVICEVERSIONTYPE=11;
    public final static int HOURTYPE=0;
    public final static int DAYTYPE=1;
    public final static int MONTHTYPE=2;
    /**
     * Data type codes are not ordered by width. The unsigned 16 and 32 bit types are 18 and 19,
     * apart from the signed ones.
     */
    public final static int SIGNED8TYPE=1;
    public final static int UNSIGNED8TYPE=0;
    public final static int SIGNED16TYPE=2;
    public final static int UNSIGNED16TYPE=18;
    public final static int SIGNED32TYPE=3;
    public final static int UNSIGNED32TYPE=19;
    public final static int FLOATTYPE=4;
    public final static int DOUBLETYPE=10;
    public final static int INT64TYPE=9;
    public final static int STRINGTYPE=8;
    /**
     * Date and time part codes 0..8. They overlap the data type codes above, so they only have
     * meaning alongside a type.
     */
    public final static int DATETIME=0;
    public final static int DATE=1;
    public final static int YEAR=2;
    public final static int MOUNTH=3;
    public final static int DAY=4;
    public final static int TIME=5;
    public final static int HOUR=6;
    public final static int MIN=7;
    public final static int SEC=8;
    public final static int BOOLEANTYPE=7;
    public final static int INDEXARCHIVETYPE=22;
    public final static int TIMEARCHIVETYPE=21;
    public final static int STRINGLISTFORMAT=4;
    public final static int ADDRESS=1;

    /**
     * Format codes. DATATIMEFORMAT..SECFORMAT cover 5..14, HOURMINFORMAT is 14, and 15 and 16 are
     * WORDSTATUSFORMAT and CHECKBOXFORMAT above.
     */
    public final static int DEFAULTFORMAT=0;
    public final static int DATATIMEFORMAT=5;
    public final static int DATEFORMAT=6;
    public final static int YEARFORMAT=7;
    public final static int MOUNTHFORMAT=8;
    public final static int DAYFORMAT=9;
    public final static int HOURMINFORMAT=14;
    public final static int HOURFORMAT=11;
    public final static int MINFORMAT=12;
    public final static int SECFORMAT=13;
    public final static int TIMEFORMAT=10;
    public final static String STRING_RESULT="string_result";
    public final static String COMPONENT_ID="component_id";
    public static final String BROADCAST_DISCARD = "com.vzljot.monitor_ursv.discard_record_service";
    public final static String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION="finish";


    public final static int PROJECTVERSION=6;
    /**
     * SEC_IN_HOUR = 3600 and SEC_IN_DAY = 86400.
     */
    public final static int SEC_IN_HOUR=60*60;
    public final static int SEC_IN_DAY=60*60*24;
    /**
     * Equals SEC_IN_DAY, 86400. It is not the length of a month.
     */
    public final static int SEC_IN_MOUNTH=60*60*24;
    public final static int SEC_IN_MIN=60;

    public final static String NOBLUETOOTHCONNECTION="\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Bluetooth";
    public final static String CONNECTIONFAILED="\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
    public final static String EXECUTINGTRANSACTIONFAILED="\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

    /**
     * Transaction status codes, sent through PARAM_STATUS.
     */
    public final static int STATUS_START = 0;   // Начало транзакции
    public final static int STATUS_FINISH = 1;  // Конец транзакции
    public final static int STATUS_ERROR = 2;   // Ошибка соединения
    public final static int STATUS_EVENT = 3;   // Произошло событие


    public final static String PARENT_GROUP_ID_KEY = "parentgroupid";
    public final static String TOP_GROUP_ID_KEY = "topgroupid";


    public static final String FILE_PARAM = "aplication_param";

    /**
     * Parameter IDs 1..17. LORA_NEXT_AIRING_TIME is 16 and LORA_ADDITIONAL_SETTINGS2 is 17.
     */
    public static final int Q_ID = 1;
    public static final int V_ID = 2;
    public static final int VP_ID = 3;
    public static final int VM_ID = 4;
    public static final int NON_ALARM_TIME_ID = 5;
    public static final int WORK_TIME_ID = 6;
    public static final int CURRENT_TIME_ID = 7;
    public static final int STATE_ID = 8;
    public static final int LORA_DEVICE_ADDRESS = 9;
    public static final int LORA_DEVEUI = 10;
    public static final int LORA_APPSKEY = 11;
    public static final int LORA_NWKSKEY = 12;
    public static final int LORA_APPEUI = 13;
    public static final int LORA_ADDITIONAL_SETTINGS = 14;
    public static final int LORA_SENT_PACKET_COUNT=15;
    public static final int LORA_ADDITIONAL_SETTINGS2 = 17;
    public static final int LORA_NEXT_AIRING_TIME=16;

    /**
     * Log directory under external storage. It contains a package name that differs from
     * PACKAGE_STRING.
     */
    public static final String LOGPATH = "/Android/data/com.vzljot.monitor_ursv_311/logs/";

    public static final String TSRV026M = "65.00";
    public static final String TSRV024M = "76.30";
    public static final String TSRV025 = "76.90";


    public final static String PARAM_TASK = "param_task";
    public static final String PARAM_STATUS = "param_status";




}
