/*
 * A SAX handler that turns a project XML document into nested lists of display maps, each wrapping
 * one MBGroup, MBRegister, MBContainer, MBArchive or MBVersion under keys such as object, id,
 * fieldtype and topgroupid. startElement creates objects and attaches their maps to the innermost
 * open group, which is kept on a stack. endElement pops groups and lowers per-element flags.
 * characters reads element text while a flag is up, filling archive settings and command maps.
 * Every object given an ID is appended to one shared registry, so its ID is its index there, and
 * results are read after parsing through getResultGroups and getAllObjects.
 */
package parsers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import modbus.MBArchive;
import modbus.MBContainer;
import modbus.MBGroup;
import modbus.MBRegister;
import modbus.MBVersion;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utils.Constants;

public class ParserXML extends DefaultHandler {

    /**
     * Maps of groups opened with no enclosing group, in document order; nested groups are reached
     * only through their parents' content lists.
     */
    private List<HashMap<String, Object>> mResultGroups = new ArrayList<HashMap<String, Object>>();
    /**
     * Open groups: firstElement is the outermost one, used for topgroupid, and lastElement is the
     * innermost, which receives new child maps.
     */
    private Stack<MBGroup> mCurrentGroups = new Stack<MBGroup>();
    /**
     * Archive whose child elements are being read; the text handlers for ArchName, ArchType and
     * the rest write into it, so those elements must sit inside an archive.
     */
    private MBArchive mCurrentArchive;
    /**
     * Registry filled only by getNewId, so each ID equals its object's index here; commands and
     * archive fields take a slot holding null.
     */
    private List<Object> mAllObjects = new ArrayList<Object>();
    /**
     * Field maps of the archive being read, in document order; handed to the archive when fields
     * closes.
     */
    private List<Map<String, Object>> mCurrentArchiveFields;
    /**
     * Field map being built between a field start and its end; null outside a field.
     */
    private Map<String, Object> hmArchiveField;
    private byte[] aByteArray = null;
    //возможные элементы тегов
    private boolean bArchName = false;
    /**
     * Each flag is raised when its element opens and lowered when it closes, and characters parses
     * text only while a flag is up.
     */
    private boolean bArchType = false;
    private boolean bTimeInc = false;
    private boolean bCustomTimeInc = false;
    private boolean bArchNum = false;
    private boolean bArchMaxRecordCount = false;
    private boolean bRecType = false;
    private boolean bASDV = false;
    private boolean bTask = false;
    private boolean bParamID = false;
    private boolean bParamCount = false;
    /**
     * Command maps, created afresh at each commands element; a command element must sit inside
     * one, since its end tag appends here.
     */
    private List<Map<String, Object>> mCommandList;
    private Map<String, Object> hmCommand;
    /**
     * Field type last computed; set by register and version starts and by ArchType text, and read
     * back right after each set.
     */
    private int iFieldType;
    //переменные для контейнеров
    private MBContainer mContainer;
    /**
     * Latest sub-register built inside a container; each registeru32_*, register_w or register_f
     * element replaces it, as a new container replaces mContainer.
     */
    private MBRegister mRegister;
    //переменная для расчета байт для архивов
    private int bf = 0;

    public ParserXML() {
    }

    /**
     * Returns the live registry list, so the object at index i is the one that got ID i.
     */
    public List<Object> getAllObjects() {
        return mAllObjects;
    }

    /**
     * Returns the last child map of the innermost open group, or null when no group is open or it
     * has no children. The ArchType text relies on this being the archive map just added.
     */
    private HashMap<String, Object> getCurrentHm() {
        if (currentGroup() != null) {
            List<HashMap<String, Object>> lChilds = currentGroup().getContent();
            if (lChilds.isEmpty()) {
                return null;
            }
            return lChilds.get(lChilds.size() - 1);
        } else {
            return null;
        }
    }

    private MBGroup currentTopGroup() {
        MBGroup currentTopGroup;
        if (!mCurrentGroups.isEmpty())
            currentTopGroup = mCurrentGroups.firstElement();
        else
            currentTopGroup = null;
        return currentTopGroup;
    }

    private MBGroup currentGroup() {
        MBGroup currentGroup;
        if (!mCurrentGroups.empty())
            currentGroup = mCurrentGroups.lastElement();
        else
            currentGroup = null;
        return currentGroup;
    }

    /**
     * Appends the object and returns its index, so IDs start at 0 and rise by one per call across
     * every element kind; passing null only reserves a number.
     */
    private int getNewId(Object o) {
        mAllObjects.add(o);
        return (mAllObjects.size() - 1);
    }

    /**
     * Returns the live list of root group maps; read it after parsing ends.
     */
    public List<HashMap<String, Object>> getResultGroups() {
        return mResultGroups;
    }

    /**
     * Dispatches on localName. Every branch runs inside one try, so an exception such as a
     * NumberFormatException from a missing numeric attribute (Integer.parseInt(null) throws one)
     * or a NullPointerException when no group is open is logged, and the rest of the document is
     * still parsed. Steps done before the failure stay done, such as an ID already taken.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        try {
            //begin ASDV
            if (localName.equals("project")) {
                // корневой тег проекта не обрабатывается
            } else if (localName.equals("asdv_project")) {
                // bASDV is never cleared, so after asdv_project every later group, register,
                // version and archive type is read in ASDV mode.
                bASDV = true;
            } else if (localName.equals("commands")) {
                mCommandList = new ArrayList<Map<String, Object>>();
            } else if (localName.equals("command")) {
                hmCommand = new HashMap<>();
                // The task ID reserves a null registry slot; task, paramid and paramcount arrive
                // later from element text.
                hmCommand.put("taskid", getNewId(null));
                // status is null when the attribute is absent.
                String status = attributes.getValue("status");
                hmCommand.put("status", status);
            } else if (localName.equals("task")) {
                bTask = true;
            } else if (localName.equals("paramID")) {
                bParamID = true;
            } else if (localName.equals("paramCount")) {
                bParamCount = true;
            }//end ASDV
            else if (localName.equals("group")) {
                // The group takes the next ID before any attribute is read.
                MBGroup lCurrentGroup = new MBGroup();
                lCurrentGroup.setID(getNewId(lCurrentGroup));
                lCurrentGroup.setGroupName(attributes.getValue("caption"));

                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value, or no attribute, leaves the flag false.
                String readOnConnect = attributes.getValue("read_on_connect");
                if (readOnConnect != null) {
                    boolean flag = Boolean.parseBoolean(readOnConnect);
                    lCurrentGroup.setReadOnConnect(flag);
                } else {
                    lCurrentGroup.setReadOnConnect(false);
                }

                String readOnPageSelect = attributes.getValue("read_on_page_select");
                if (readOnPageSelect != null) {
                    boolean flag = Boolean.parseBoolean(readOnPageSelect);
                    lCurrentGroup.setReadOnPageSelect(flag);
                } else {
                    lCurrentGroup.setReadOnPageSelect(false);
                }
                //distributed
                String distributed = attributes.getValue("distributedread");
                // Unlike the two flags above, distributed keeps the MBGroup default when the
                // attribute is absent.
                if (distributed != null) {
                    boolean flag = Boolean.parseBoolean(distributed);
                    lCurrentGroup.setDistributed(flag);
                }
                String dimension = attributes.getValue("dimension");
                if (dimension != null)
                    lCurrentGroup.setDimension(dimension);

                // Display map for this group: fieldtype marks it as a group, object holds the
                // MBGroup and id repeats its registry index.
                HashMap<String, Object> childGroup = new HashMap<>();
                childGroup.put("fieldtype", Constants.GROUPFIELD);
                childGroup.put("fieldshow", true);
                childGroup.put("object", lCurrentGroup);
                childGroup.put("id", lCurrentGroup.getID());
                MBGroup lCurrentTopGroup;
                lCurrentTopGroup = currentTopGroup();
                // A group with no open parent becomes a root group. With ASDV on, a root group
                // takes timeinc and customtimeinc where it carries them.
                if (lCurrentTopGroup == null) {//если нет корневой группы
                    if (bASDV) {
                        // create archive
                        String timeInc = attributes.getValue("timeinc");
                        // timeinc and customtimeinc must be integers when present; a bad value
                        // throws, and the group is then neither attached nor pushed.
                        if (timeInc != null)
                            lCurrentGroup.setTimeInc(Integer.parseInt(timeInc));
                        String customTimeInc = attributes.getValue("customtimeinc");
                        if (customTimeInc != null)
                            lCurrentGroup.setCustomTimeInc(Integer.parseInt(customTimeInc));
                        // One timestamp fills all four date and time bounds, so each bound equals
                        // the moment of parsing, with an archive count of one.
                        Date l_currDate = Calendar.getInstance().getTime();
                        lCurrentGroup.setArchiveCount(1);
                        // dateFrom
                        lCurrentGroup.setArchDateFrom(l_currDate);
                        // dateTo
                        lCurrentGroup.setArchDateTo(l_currDate);
                        // timeFrom
                        lCurrentGroup.setArchTimeFrom(l_currDate);
                        // timeTo
                        lCurrentGroup.setArchTimeTo(l_currDate);
                    }
                    // Root groups go to mResultGroups with no topgroupid; a nested group's map
                    // goes into its parent's content with topgroupid set to the outermost open
                    // group's ID.
                    mResultGroups.add(childGroup);
                } else {
                    // add to parent group
                    currentGroup().getContent().add(childGroup);
                    // set top group id to group
                    childGroup.put("topgroupid", currentTopGroup().getID());
                }
                // Pushed only after its map is attached to the parent, so the group receives its
                // own children until its end tag pops it.
                mCurrentGroups.push(lCurrentGroup);

            } else if (localName.equals("register")) {

                MBRegister lCurrentRegister = new MBRegister();

                // The ID is taken before required attributes are parsed, so a failing register
                // still holds a registry slot but is added to no group.
                lCurrentRegister.setID(getNewId(lCurrentRegister));

                // State 0 for group registers; container sub-registers below use 1.
                lCurrentRegister.setRegState(0);
                lCurrentRegister.setRegName(attributes.getValue("caption"));
                // address and data_type are required integers.
                lCurrentRegister.setRegAddress(Integer.parseInt(attributes.getValue("address")));
                lCurrentRegister.setDataType(Integer.parseInt(attributes.getValue("data_type")));
                // write and read handler names are set only when present.
                String cell = attributes.getValue("write");
                if (cell != null)
                    lCurrentRegister.setRegWriteHandler(cell);
                cell = attributes.getValue("read");
                if (cell != null)
                    lCurrentRegister.setRegReadHandler(cell);

                String dimension = attributes.getValue("dimension");
                if (dimension != null)
                    lCurrentRegister.setDimension(dimension);

                // data_format is required and chooses which extra attribute is read.
                int dataFormat = Integer.parseInt(attributes.getValue("data_format"));
                lCurrentRegister.setDataFormat(dataFormat);
                switch (dataFormat) {
                    case Constants.USERFORMAT:
                        String userFormat = attributes.getValue("user_format");
                        if (userFormat != null)
                            lCurrentRegister.setFormat(userFormat);
                        break;
                    case Constants.STRINGLISTFORMAT:
                        String stringlist = attributes.getValue("string_list");
                        // ";"-разделитель
                        if (stringlist != null) {
                            // Pattern.split keeps inner empty items and drops trailing ones:
                            // "a;;b;" gives a, an empty string and b, each passed to setString in
                            // order.
                            Pattern pattern = Pattern.compile(";");
                            final String[] strlist = pattern.split(stringlist);
                            // "d1;d2;..."
                            for (int i = 0; i < strlist.length; i++) {
                                lCurrentRegister.setString(strlist[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                HashMap<String, Object> childRegister = new HashMap<String, Object>();
                // Both modes show the register; only the fieldtype differs.
                if (bASDV) {
                    iFieldType = Constants.ASDVREGISTERFIELD;
                    // show=1
                    childRegister.put("fieldshow", true);
                } else {
                    iFieldType = Constants.REGISTERFIELD;
                    childRegister.put("fieldshow", true);
                }
                // Needs an open group: with none, currentTopGroup returns null and the
                // NullPointerException is caught and logged.
                childRegister.put("topgroupid", currentTopGroup().getID());
                childRegister.put("object", lCurrentRegister);
                childRegister.put("fieldtype", iFieldType);
                childRegister.put("id", lCurrentRegister.getID());
                // Registers also record their direct parent's ID, which no other map built here
                // does.
                childRegister.put("parentgroupid", currentGroup().getID());
                currentGroup().getContent().add(childRegister);
            } else if (localName.equals("container")) {

                // Kept in mContainer so the following sub-register elements can attach to it.
                mContainer = new MBContainer();

                mContainer.setState(3);
                mContainer.setID(getNewId(mContainer));

                // caption and user_format are stored even when absent (null), while data_type and
                // data_format are required integers.
                String caption = attributes.getValue("caption");
                mContainer.setCaption(caption);

                String dataType = attributes.getValue("data_type");
                mContainer.setDataType(Integer.parseInt(dataType));

                String dataFormat = attributes.getValue("data_format");
                mContainer.setDataFormat(Integer.parseInt(dataFormat));

                String userFormat = attributes.getValue("user_format");
                mContainer.setFormat(userFormat);

                // The container map carries no fieldtype key.
                HashMap<String, Object> childContainer = new HashMap<String, Object>();
                childContainer.put("topgroupid", currentTopGroup().getID());
                childContainer.put("object", mContainer);
                childContainer.put("fieldshow", true);
                childContainer.put("id", mContainer.getID());
                currentGroup().getContent().add(childContainer);
            } else if (localName.equals("registeru32_1")) {
                // Sub-registers get no ID and no map of their own, read hwrite and hread instead
                // of write and read, use state 1, and are stored only on the latest container; the
                // five branches after this one work the same way.
                mRegister = new MBRegister();
                mRegister.setRegState(1);


                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                // value is stored as the raw attribute string.
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                // Needs a container opened earlier; otherwise mContainer is null and the error is
                // caught and logged.
                mContainer.setRegisterU32_1(mRegister);

            } else if (localName.equals("registeru32_2")) {
                mRegister = new MBRegister();
                mRegister.setRegState(1);

                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                mContainer.setRegisterU32_2(mRegister);

            } else if (localName.equals("registeru32_3")) {
                mRegister = new MBRegister();
                mRegister.setRegState(1);

                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                mContainer.setRegisterU32_3(mRegister);
            } else if (localName.equals("registeru32_4")) {
                mRegister = new MBRegister();
                mRegister.setRegState(1);

                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                mContainer.setRegisterU32_4(mRegister);
            } else if (localName.equals("register_w")) {
                mRegister = new MBRegister();
                mRegister.setRegState(1);

                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                mContainer.setRegisterW(mRegister);
            } else if (localName.equals("register_f")) {
                mRegister = new MBRegister();
                mRegister.setRegState(1);

                String caption = attributes.getValue("caption");
                mRegister.setRegName(caption);

                String address = attributes.getValue("address");
                mRegister.setRegAddress(Integer.parseInt(address));

                String value = attributes.getValue("value");
                mRegister.setRegValue(value);

                String dataType = attributes.getValue("data_type");
                mRegister.setDataType(Integer.parseInt(dataType));

                String hwrite = attributes.getValue("hwrite");
                mRegister.setRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.setRegReadHandler(hread);

                mContainer.setRegisterF(mRegister);
            } else if (localName.equals("archive")) {
                // The archive stays current until its end tag; its settings arrive later as
                // element text.
                mCurrentArchive = new MBArchive();
                mCurrentArchive.setID(getNewId(mCurrentArchive));
                mCurrentArchive.setArchReadState(0);
                mCurrentArchive.setArchSaveState("not saved");
                //archive data
                HashMap<String, Object> childArchive = new HashMap<String, Object>();
                childArchive.put("archstate", "refresh");
                childArchive.put("archdataarray", aByteArray);
                childArchive.put("topgroupid", currentTopGroup().getID());
                childArchive.put("object", mCurrentArchive);
                childArchive.put("fieldshow", true);
                childArchive.put("id", mCurrentArchive.getID());
                // Added with no fieldtype; the ArchType text later writes it into this map through
                // getCurrentHm, so nothing may be added to the group in between.
                currentGroup().getContent().add(childArchive);
            } else if (localName.equals("ArchName")) {
                bArchName = true;
            } else if (localName.equals("ArchType")) {
                bArchType = true;
            } else if (localName.equals("TimeInc")) {
                bTimeInc = true;
            } else if (localName.equals("CustomTimeInc")) {
                bCustomTimeInc = true;
            } else if (localName.equals("ArchNum")) {
                bArchNum = true;
            } else if (localName.equals("MaxRecordCount")) {
                bArchMaxRecordCount = true;
            } else if (localName.equals("RecType")) {
                // bf collects the record byte size across the text chunks of one RecType and is
                // reset at its start and end.
                bf = 0;
                bRecType = true;
            } else if (localName.equals("fields")) {
                // A new list per fields element; it reaches the archive only when fields closes.
                mCurrentArchiveFields = new ArrayList<>();
            } else if (localName.equals("field")) {
                hmArchiveField = new HashMap<>();
                // New fields start enabled and checked.
                hmArchiveField.put("fieldenabled", true);
                hmArchiveField.put("fieldchecked", true);
                // archfieldid reserves a null registry slot, so field IDs share one number
                // sequence with groups and registers.
                hmArchiveField.put("archfieldid", getNewId(null));

                String caption = attributes.getValue("caption");
                hmArchiveField.put("archfieldcaption", caption);

                // number_of_bytes, type and format are required integers.
                int number_of_bytes = Integer.parseInt(attributes.getValue("number_of_bytes"));
                hmArchiveField.put("archfieldnumberofbytes", number_of_bytes);

                int type = Integer.parseInt(attributes.getValue("type"));
                hmArchiveField.put("archfieldtype", type);

                // Index is the list size before this field is appended at its end, so fields
                // number 0, 1, 2 in document order.
                hmArchiveField.put("archfieldindex", mCurrentArchiveFields.size());

                int format = Integer.parseInt(attributes.getValue("format"));
                hmArchiveField.put("archfieldformat", format);

                // handler is null when absent.
                String handler = attributes.getValue("handler");
                hmArchiveField.put("archfieldhandler", handler);

                switch (format) {
                    case Constants.USERFORMAT:
                        String userFormat = attributes.getValue("user_format");
                        hmArchiveField.put("archfielduser", userFormat);
                        break;
                    case Constants.STRINGLISTFORMAT:
                        List<String> strlist = new ArrayList<>();
                        // string_list is needed for this format: when absent, splitting throws,
                        // the error is logged, and the field is still added at its end without
                        // archfieldlist.
                        String stringlist = attributes.getValue("string_list");
                        // ";"-разделитель
                        Pattern pattern = Pattern.compile(";");
                        // Same split rule as for registers: "a;b;" yields a and b.
                        String[] list = pattern.split(stringlist);
                        // "d1;d2;..."
                        for (int i = 0; i < list.length; i++) {
                            strlist.add(list[i]);
                        }
                        hmArchiveField.put("archfieldlist", strlist);
                        break;
                    default:
                        break;
                }
            } else if (localName.equals("version")) {
                // Versions still take an ID in the registry.
                MBVersion lCurrentVersion = new MBVersion();
                lCurrentVersion.setID(getNewId(lCurrentVersion));
                HashMap<String, Object> childVersion = new HashMap<String, Object>();
                // In ASDV mode versions are hidden.
                if (bASDV) {
                    iFieldType = Constants.ASDVVERSIONFIELD;
                    childVersion.put("fieldshow", false);
                } else {
                    iFieldType = Constants.VERSIONFIELD;
                    childVersion.put("fieldshow", true);
                }

                HashMap<String, Object> childGroup = new HashMap<String, Object>();
                childGroup.put("topgroupid", currentTopGroup().getID());
                childGroup.put("fieldtype", iFieldType);
                childGroup.put("object", lCurrentVersion);
                childGroup.put("id", lCurrentVersion.getID());
            }
        }
        catch (Exception e) {
            Log.e("TestLog", "Error: " + e);
        }
    }

    /**
     * Checked in this order; each flag branch matches only while its flag is up, and the field
     * branch is reached only when no earlier one matched. Nothing is caught here, so an exception
     * ends the parse.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        //asdv
        if (localName.equals("command")) {
            // mCommandList exists only after a commands start.
            mCommandList.add(hmCommand);
        } else if (bTask && localName.equals("task")) {
            bTask = false;
        } else if (bParamID && localName.equals("paramID")) {
            bParamID = false;
        } else if (bParamCount && localName.equals("paramCount")) {
            bParamCount = false;
        }//asdvend
        else if (localName.equals("group")) {
            // Closes the innermost group; later children go to its parent.
            mCurrentGroups.pop();
        } else if (localName.equals("fields")) {
            // Needs an open archive; the list is passed as built, with each field already
            // appended.
            mCurrentArchive.setArchFields(mCurrentArchiveFields);
        } else if ((mCurrentArchive != null) && localName.equals("archive")) {
            // After this, archive text elements have no target until the next archive starts.
            mCurrentArchive = null;
        } else if (bArchName && localName.equals("ArchName")) {
            bArchName = false;
        } else if (bArchType && localName.equals("ArchType")) {
            bArchType = false;
        } else if (bTimeInc && localName.equals("TimeInc")) {
            bTimeInc = false;
        } else if (bCustomTimeInc && localName.equals("CustomTimeInc")) {
            bCustomTimeInc = false;
        } else if (bArchNum && localName.equals("ArchNum")) {
            bArchNum = false;
        } else if (bArchMaxRecordCount && localName.equals("MaxRecordCount")) {
            bArchMaxRecordCount = false;
        } else if (bRecType && localName.equals("RecType")) {
            // Reset so the next RecType starts from zero.
            bf = 0;
            bRecType = false;
        } else if (hmArchiveField != null) {
            if (localName.equals("field")) {
                mCurrentArchiveFields.add(hmArchiveField);
                hmArchiveField = null;
            }
        }
    }

    /**
     * SAX may deliver one text node in several chunks; each chunk is handled alone, so strings
     * keep the last chunk and numbers are parsed per chunk. Integer.valueOf throws on surrounding
     * whitespace or non-digits, and nothing here catches it, which ends the parse.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        //ASDV
        if (bTask) {
            // task, paramid and paramcount go into the command opened last.
            int task = Integer.valueOf(new String(ch, start, length));
            hmCommand.put("task", task);
        }
        if (bParamID) {
            int paramId = Integer.valueOf(new String(ch, start, length));
            hmCommand.put("paramid", paramId);
        }
        if (bParamCount) {
            int paramCount = Integer.valueOf(new String(ch, start, length));
            hmCommand.put("paramcount", paramCount);
        }
        if (bArchName) {
            // A later chunk replaces an earlier one rather than joining it.
            String ArchName = new String(ch, start, length);
            mCurrentArchive.setArchName(ArchName);
        }

        if (bArchType) {
            mCurrentArchive.setArchType(Integer.valueOf(new String(ch, start, length)));
            if (bASDV) {
                // ASDV field types sit two above the raw archive type, so type 1 becomes field
                // type 3, and that value is what the checks below compare.
                iFieldType = (mCurrentArchive.getArchType() + 2);
            } else {
                iFieldType = mCurrentArchive.getArchType();
            }
            //control last records value is 1
            if (iFieldType == Constants.INDEXARCHFIELD) {
                // Index archives start at record 0 with one record.
                mCurrentArchive.setArchFirst(0);
                mCurrentArchive.setArchCount(1);
            }
            //control date/time to current
            if (iFieldType == Constants.TIMEARCHFIELD) {
                Date l_currDate = Calendar.getInstance().getTime();
                // dateFrom
                mCurrentArchive.setArchDateFrom(l_currDate);
                // dateTo
                mCurrentArchive.setArchDateTo(l_currDate);
                // timeFrom
                mCurrentArchive.setArchTimeFrom(l_currDate);
                // timeTo
                mCurrentArchive.setArchTimeTo(l_currDate);
            }
            HashMap<String, Object> hm = getCurrentHm();
            // Writes into the last child of the group that holds the archive, the archive's map.
            hm.put("fieldtype", iFieldType);
        }

        if (bTimeInc) {
            // TimeInc, CustomTimeInc, ArchNum and MaxRecordCount each parse their chunk straight
            // into the archive.
            mCurrentArchive.setTimeInc(Integer.valueOf(new String(ch, start, length)));
        }

        if (bCustomTimeInc) {
            mCurrentArchive.setCustomTimeInc(Integer.valueOf(new String(ch, start, length)));
        }

        if (bArchNum) {
            mCurrentArchive.setArchNum(Integer.valueOf(new String(ch, start, length)));
        }

        if (bArchMaxRecordCount) {
            mCurrentArchive.setMaxRecordCount(Integer.valueOf(new String(ch, start, length)));
        }

        if (bRecType) {
            String text = new String(ch, start, length);
            // A second or later chunk first lowers bf by one, then getTotalBytes adds that chunk's
            // bytes: chunks worth 7 and then 4 give 7, then 6 + 4 = 10.
            if (bf > 0) {
                bf -= 1;
            }
            // A blank or unparsable chunk returns 0 and leaves the stored total unchanged, though
            // bf was already lowered above.
            int value = getTotalBytes(text);
            if (value > 0) {
                mCurrentArchive.setArchTotalBytes(value);
            }
        }
    }

    /**
     * Parses comma-separated type codes and returns bf after adding their byte sizes; it also
     * replaces the archive's structure with this chunk's codes.
     */
    private int getTotalBytes(String text) {
        // Blank text returns 0 and leaves bf and the structure untouched.
        if (text.trim().isEmpty())
            return 0;
        // split drops trailing empty items but keeps inner ones, so "1,,2" fails parsing below.
        String[] sType = text.split(",");
        int iLength = sType.length;
        int[] structure = new int[iLength];
        int iTBytes;
        int iSum = 0;
        for (int l = 0; l < iLength; l++) {
            int iValue;
            try {
                // No trimming, so "1, 2" fails on the space; any failure returns 0 before the
                // structure or bf changes.
                iValue = Integer.parseInt(sType[l]);
            } catch (NumberFormatException ex) {
                return 0;
            }
            structure[l] = iValue;
            //set bytes by index
            switch (iValue) {
                case Constants.UNSIGNED8TYPE:
                case Constants.SIGNED8TYPE:
                    iTBytes = 1;
                    break;
                case Constants.SIGNED16TYPE:
                case Constants.UNSIGNED16TYPE:
                    iTBytes = 2;
                    break;
                case Constants.SIGNED32TYPE:
                case Constants.FLOATTYPE:
                    iTBytes = 4;
                    break;
                case Constants.DOUBLETYPE:
                    iTBytes = 8;
                    break;
                case Constants.UNSIGNED32TYPE:
                    iTBytes = 4;
                    break;
                default:
                    iTBytes = 0;
            }
            //calculate value
            iSum += iTBytes;
        }
        //set structure
        mCurrentArchive.setStructure(structure);
        // bf carries across chunks of the same RecType, so the result is cumulative, not only this
        // chunk's sum.
        bf += iSum;
        // Logs the running total at error level under the tag XML.
        Log.e("XML", "bf = " + bf);
        return bf;
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }
}
