package calrevik.adapter.tool;

import java.io.FileInputStream;

import calrevik.server.security.LicenseManager;

/**
 * Test launcher for the tools that take no -d root (see calrevik.TestLaunch for those that do): loads the licence
 * file with the key the test made, then runs the program's main behind the check.
 * LicensedRun key licenceFile mainClass args...
 */
public class LicensedRun {

    public static void main(String[] args) throws Exception {
        LicenseManager.checkStartUpPermission(new FileInputStream(args[1]), args[0]);
        String[] rest = new String[args.length - 3];
        System.arraycopy(args, 3, rest, 0, rest.length);
        Class.forName(args[2]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }
}
