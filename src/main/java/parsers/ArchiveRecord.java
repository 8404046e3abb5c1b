/*
 * Holds one archive record as display strings and serves it as a table row: getCaption and
 * getValue take the same column index, 0 to 6, and return the matching localized caption and
 * value.
 */
package parsers;

import com.example.monitor_ursv_311.app.ContextHelper;
import com.vzljot.monitorursv311.R;

//запись архива: время, V+, V-, флаги, время отказа и время работы
public class ArchiveRecord {

    /**
     * Every field starts as "..." so a value that was never set still shows a placeholder instead
     * of null.
     */
    private String time = "...";
    private String vPlus = "...";
    private String vMinus = "...";
    private String flags = "...";
    private String nsTime = "...";
    private String workTime = "...";

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVPlus(String vPlus) {
        this.vPlus = vPlus;
    }

    public void setVMinus(String vMinus) {
        this.vMinus = vMinus;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setNsTime(String nsTime) {
        this.nsTime = nsTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    /**
     * Captions are read from the app's string resources through ContextHelper's application
     * context, and an index outside 0 to 6 gives "...".
     */
    public String getCaption(int ci) {
        switch (ci) {
            case 0:
                return ContextHelper.getAppContext().getString(R.string.backward);
            case 2:
                return ContextHelper.getAppContext().getString(R.string.export_v_plus);
            case 3:
                return ContextHelper.getAppContext().getString(R.string.export_v_minus);
            case 5:
                return ContextHelper.getAppContext().getString(R.string.export_time_of_failure_duration);
            case 1:
                return ContextHelper.getAppContext().getString(R.string.current_time);
            case 6:
                return ContextHelper.getAppContext().getString(R.string.total_running_time);
            case 4:
                return ContextHelper.getAppContext().getString(R.string.export_mf_flag);
            default:
                return "...";
        }
    }

    /**
     * Follows the same index order as getCaption, so index 4 pairs the flag caption with flags;
     * index 0 has a caption but an empty value, and an unknown index gives "...".
     */
    public String getValue(int ci) {
        switch (ci) {
            case 0:
                return "";
            case 2:
                return vPlus;
            case 3:
                return vMinus;
            case 5:
                return nsTime;
            case 1:
                return time;
            case 6:
                return workTime;
            case 4:
                return flags;
            default:
                return "...";
        }
    }
}
