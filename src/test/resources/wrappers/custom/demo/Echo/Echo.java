/*
 * A minimal Wrapper for the adapter and update tests. execute either writes a GetAction's embedded
 * object back as text, or answers a search with three results built from the query's first
 * constraint. init must run before execute or getName, since both read the stored BackendConfig.
 */
package custom.demo.Echo;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.GetAction;
import calrevik.adapter.serverapi.SearchAction;
import calrevik.adapter.serverapi.Wrapper;
import calrevik.adapter.serverapi.WrapperAction;
import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.EditableResult;

/** Test wrapper: answers a search with three made-up results named after the searched value, each URL carrying an
 * embedded object (got back as "object of <title>"); refuses the login for "login". */
public class Echo implements Wrapper {
  /**
   * Set by init; its back-end name labels each result and each embedded object, and is what
   * getName returns.
   */
  private BackendConfig config;

  public void init(BackendConfig config) {
    this.config = config;
  }

  public void execute(WrapperAction action) throws AdapterException {
    if (action instanceof GetAction) {
      GetAction get = (GetAction)action;
      try {
        // The token holds the bytes stored at creation below, so the object of "x 1" comes back as
        // "object of x 1".
        OutputStream out = get.getEmbeddedObjectReceiver().getOutputStream("text/plain", 0, null);
        out.write(("object of " + new String(get.getEmbeddedObject().getSerializedToken())).getBytes());
        out.close();
      } catch (Exception ex) {
        throw new AdapterException(AdapterException.ADAPTER, ex.getMessage(), ex);
      }
      return;
    }
    SearchAction search = (SearchAction)action;
    String value = "";
    // Only the first constraint's value is used; with no constraints the value stays "" and the
    // titles become " 1", " 2", " 3".
    Enumeration e = search.getQuery().getConstraints();
    if (e.hasMoreElements())
      value = ((Constraint)e.nextElement()).getValue();
    // Searching for exactly "login" makes the wrapper fail with a LOGIN error instead of returning
    // results.
    if (value.equals("login"))
      throw new AdapterException(AdapterException.LOGIN, "login refused");
    Vector results = new Vector();
    try {
      for (int i = 1; i <= 3; i++) {
        EditableResult r = DataFactory.createResult(config.getBackendName());
        r.addAttribute(DataFactory.createAttribute("title", value + " " + i));
        r.addAttribute(DataFactory.createAttribute("URL", "http://127.0.0.1/" + value + "/" + i,
            (value + " " + i).getBytes(), config.getBackendName()));
        results.addElement(r);
      }
    } catch (DataException ex) {
      throw new AdapterException(AdapterException.ADAPTER, ex.getMessage(), ex);
    }
    // All three results are reported together in one found call.
    search.found(results);
  }

  public void cleanUp() {}

  public void shutdown() {}

  public void abortCurrentSearch() {}

  public String getName() {
    return config.getBackendName();
  }
}
