/*
 * Holds observable slots for measured volumes, times, flow values and a malfunction byte, with no
 * logic of its own; other code sets the values and views observe them.
 */
package models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MeasuresModel extends ViewModel {
    public MutableLiveData<String> V;
    public MutableLiveData<String> V_plus;
    public MutableLiveData<String> V_minus;
    public MutableLiveData<String> totalTime;
    public MutableLiveData<String> NonAlarmTime;
    public MutableLiveData<Byte> malfunctions;
    public MutableLiveData<String> Qm3;
    public MutableLiveData<String> Ql;
    public MutableLiveData<String> currentTime;
    public MutableLiveData<Integer> resultOfExecutor;

    public MeasuresModel() {
        V = new MutableLiveData<>();
        V_plus = new MutableLiveData<>();
        V_minus = new MutableLiveData<>();
        totalTime = new MutableLiveData<>();
        NonAlarmTime = new MutableLiveData<>();
        malfunctions = new MutableLiveData<>();
        Qm3 = new MutableLiveData<>();
        Ql = new MutableLiveData<>();
        currentTime = new MutableLiveData<>();
        // Only resultOfExecutor starts with a value, 1; every other slot starts with no value set.
        resultOfExecutor = new MutableLiveData<>(1);
    }
}
