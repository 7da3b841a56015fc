/*
 * Carries one search to a wrapper and relays what the wrapper reports to the WrapperRunner that
 * built it. found and status forward straight to that runner, so results and status land in the
 * per-run state that executeAction resets. WrapperRunner passes mode 2 with no file for a plain
 * search. It passes mode 0 for fetchArchive and mode 1 for searchLocalArchive, each with a file
 * location and System.out as the warning stream.
 */
package calrevik.adapter.tool;

import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import calrevik.adapter.serverapi.SearchAction;
import calrevik.adapter.serverapi.SimulableAction;
import calrevik.data.BackendSettings;
import calrevik.data.Query;
import calrevik.storeapi.Account;

class SearchActionImpl implements SearchAction, SimulableAction {
    private Query query;
    private Account account;
    private WrapperRunner runner;
    /**
     * The constructor always overwrites this initial 2 with its argument.
     */
    private int mode = 2;
    private File file;
    private PrintStream warningStream;

    public SearchActionImpl(Query query, Account account, WrapperRunner runner, int mode, File file, PrintStream warningStream) {
        super();
        this.query = query;
        this.account = account;
        this.runner = runner;
        this.mode = mode;
        this.file = file;
        this.warningStream = warningStream;
    }

    public Query getQuery() {
        return this.query;
    }

    public BackendSettings getBackendSettings(String backendName) {
        return null;
    }

    public Account getAccount() {
        return this.account;
    }

    public void found(Vector queryResults) {
        runner.found(queryResults);
    }

    public void status(int type, int code, String status) {
        runner.status(type, code, status);
    }

    public int getMode() {
        return mode;
    }

    public File getFile() {
        return file;
    }

    public PrintStream getWarningStream() {
        return warningStream;
    }
}
