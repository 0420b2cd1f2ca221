// Stand-in for the platform's transaction scopes.
package kd.bos.db.tx;

import kd.bos.host.Db;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Db.pushNew());
    }
}
