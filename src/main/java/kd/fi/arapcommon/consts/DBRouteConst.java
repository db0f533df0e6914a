/*
 * Database routes of the receivables and payables program, for SQL run through DbInvoker.
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    /** The receivables database. */
    public static final DBRoute AR = DBRoute.of("ar");
}
