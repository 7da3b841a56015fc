/*
 * Reports an invalid configuration attribute by printing a localized message, filled with the
 * module name and attribute key, to standard output.
 */
package calrevik.util;

import calrevik.data.BackendInfoErrorHandler;

class InvalidAttributeHandler implements BackendInfoErrorHandler {

  final ServerConfig config;

  InvalidAttributeHandler(ServerConfig config) {
    this.config = config;
  }

  public void handle(String moduleName, String attrKey,
                     IllegalArgumentException exc) {
    System.out.println(ResourceBundle.getCompoundMessage("Config.InvalidAttribute",
        new Object [] {moduleName, attrKey}));
  }
}
