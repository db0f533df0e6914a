/*
 * Runs SQL of the receivables program on its database through the platform's database call.
 */
package kd.fi.ar.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInvoker {

    /**
     * Runs the query on the database of the route and returns its rows; algoKey names the caller.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }
}
