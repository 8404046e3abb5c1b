/*
 * Looks up project objects by their position in the list returned by MainActivity.getAllObjects().
 * The typed getters cast that result, and getArchivesByGroupID scans a group's content maps to
 * collect its time archives.
 */
package utils;

import com.example.monitor_ursv_311.app.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import modbus.MBArchive;
import modbus.MBContainer;
import modbus.MBGroup;
import modbus.MBRegister;
import modbus.MBVersion;

public class HashHelper {

    public static Object getObjectByID(int id){
        List<Object> content;
        content = MainActivity.getAllObjects();
        // The id is a list index; a negative or past-the-end id returns null instead of throwing.
        if (id<0||id>=content.size()) return null;
        return content.get(id);
    }


    public static MBArchive[] getArchivesByGroupID(int id){
        MBGroup group = getGroupByID(id);
        List<Object> list = new ArrayList<>();
        if (group!=null){
            for (int i = 0; i < group.getContent().size(); i++) {
                // Each group content entry is read as a map keyed by Constants keys, holding a
                // field type code and the object itself.
                HashMap<String,Object> elHash = (HashMap<String,Object>) group.getContent().get(i);
                int id1 = (int) elHash.get(Constants.FIELDTYPEKEY);
                // Only time archives, regular (21) or ASDV (23), are collected; indexed archive
                // fields are skipped.
                if (id1==Constants.TIMEARCHFIELD||id1==Constants.ASDVTIMEARCHFIELD){
                    list.add((MBArchive) elHash.get(Constants.OBJECT_KEY));
                }
            }
        }
        // With an unknown group or no matches this yields an empty array, not null.
        MBArchive[] groupsArr = new MBArchive[list.size()];
        return list.toArray(groupsArr);
    }

    public static MBGroup getGroupByID(int id){
        // The cast throws ClassCastException if the object at that index is of another type.
        return (MBGroup) getObjectByID(id);
    }

    public static MBArchive getArchiveByID(int id){
        return (MBArchive) getObjectByID(id);
    }

    public static MBRegister getRegisterByID(int id){
        return (MBRegister) getObjectByID(id);
    }

    public static MBContainer getContainerByID(int id){
        return (MBContainer) getObjectByID(id);
    }

    public static MBVersion getVersionByID(int id){
        return (MBVersion) getObjectByID(id);
    }
}
