/*
 * Stand-in for the platform's DB: runs SQL on an in-memory H2 database of the route. For each
 * query the database is filled with the store's rows of every schema entity that names a table,
 * one column per field listed in its "columns" (a reference holds the referenced pk).
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public class DB {

    /**
     * Runs the query as it is given and returns its rows; algoKey names the caller.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        // Unlike the platform, where the route selects a configured database, the route here only
        // names an H2 in-memory database. H2 drops such a database when its last connection
        // closes, so each call starts empty and recreates and refills every table before the query
        // runs.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey())) {
            for (MainEntityType type : tableTypes()) {
                fillTable(connection, type);
            }
            List<Row> rows = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /**
     * The types of the schema files (classpath folder entity/) that name a table.
     */
    private static List<MainEntityType> tableTypes() {
        List<MainEntityType> types = new ArrayList<>();
        try {
            Enumeration<URL> folders = DB.class.getClassLoader().getResources("entity");
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    String name = file.getName();
                    if (name.endsWith(".json")) {
                        MainEntityType type = EntityMetadataCache.getDataEntityType(name.substring(0, name.length() - 5));
                        if (type.getTable() != null) {
                            types.add(type);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the schema files", e);
        }
        return types;
    }

    private static void fillTable(Connection connection, MainEntityType type) throws SQLException {
        Map<String, String> columns = type.getColumns();
        StringBuilder create = new StringBuilder("create table ").append(type.getTable()).append(" (");
        StringBuilder insert = new StringBuilder("insert into ").append(type.getTable()).append(" values (");
        String separator = "";
        for (Map.Entry<String, String> column : columns.entrySet()) {
            create.append(separator).append(column.getValue()).append(' ').append(sqlType(type.getProperty(column.getKey())));
            insert.append(separator).append('?');
            separator = ", ";
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
        }
        try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
            for (DynamicObject stored : DataStore.load(type.getName())) {
                int i = 1;
                for (String field : columns.keySet()) {
                    statement.setObject(i++, sqlValue(stored.get(field)));
                }
                statement.executeUpdate();
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        String type = property.getType();
        if (property.isReference() || type.equals("long")) {
            return "bigint";
        }
        if (type.equals("int")) {
            return "int";
        }
        if (type.equals("decimal")) {
            return "decimal(38, 10)";
        }
        if (type.equals("boolean")) {
            return "boolean";
        }
        return type.startsWith("date") ? "timestamp" : "varchar";
    }

    private static Object sqlValue(Object value) {
        if (value instanceof DynamicObject) {
            return DataStore.toLong(value);
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
