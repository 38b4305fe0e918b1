/*
 * Collects error, info and log messages in three static lists shared across the whole process.
 * Errors and info are always kept, while log messages are kept only while Logging is true. The
 * getters return the live lists themselves, so a caller sees later additions and clears through
 * the same reference.
 */
package mellavan;

import java.util.ArrayList;
import java.util.List;

public final class ActionLogger {
    static private List<String> _Errors = new ArrayList<>();
    static private List<String> _Info = new ArrayList<>();
    static private List<String> _Logs = new ArrayList<>();
    static public boolean Logging=false;
    //========================== 오류리스트 ==============================
    static public void AddError(String message) {
        _Errors.add(message);
    }
    static public boolean HasErrors() {
        return (_Errors.size() > 0) ? true : false;
    }
    static public List<String> GetErrors() {
        return _Errors;
    }
    static public void ClearErrors() {
        _Errors.clear();
    }
    //========================== 확인용 ==============================
    static public void AddInfo(String message) {
        _Info.add(message);
    }
    static public boolean HasInfo() {
        return (_Info.size() > 0) ? true : false;
    }
    static public List<String> GetInfo() {
        return _Info;
    }
    static public void ClearInfo() {
        _Info.clear();
    }
    //========================== Log ==============================
    static public void AddLog(String message) {
        // Messages are dropped rather than queued while Logging is false.
        // EpsBXLConfigLoader.addEntry is what switches this flag.
        if (Logging == false)
            return;
        _Logs.add(message);
    }
    static public List<String> GetLogs() {
        return _Logs;
    }
    static public String GetLogMessage() {
        String message = "";
        // Each entry gets a leading comma, so logs "a" and "b" give ",a,b". An empty log list
        // gives "".
        for (int i = 0; i < _Logs.size(); i++)
            message += "," + _Logs.get(i);
        return message;
    }
    static public void ClearLog() {
        _Logs.clear();
    }
}
