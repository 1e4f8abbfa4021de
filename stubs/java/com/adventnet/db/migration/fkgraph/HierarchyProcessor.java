/*
 * Stand-in for the server framework's foreign-key graph: puts tables in levels, level 1 holding
 * the tables that reference none of the others, and each next level the tables that reference
 * only tables of the levels before it. Tables in a reference cycle share the last level.
 */
package com.adventnet.db.migration.fkgraph;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class HierarchyProcessor {

    private final List<List<String>> levels = new ArrayList<>();

    public HierarchyProcessor(List<String> tables, DataSource dataSource, DBAdapter dbAdapter) throws SQLException {
        Map<String, Set<String>> references = new HashMap<>();
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT c.relname, p.relname FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid"
                     + " JOIN pg_class p ON p.oid = k.confrelid JOIN pg_namespace n ON n.oid = c.relnamespace WHERE k.contype = 'f' AND n.nspname = current_schema()")) {
            while (rs.next()) {
                if (tables.contains(rs.getString(2)) && !rs.getString(1).equals(rs.getString(2))) {
                    references.computeIfAbsent(rs.getString(1), table -> new HashSet<>()).add(rs.getString(2));
                }
            }
        }
        Set<String> placed = new HashSet<>();
        while (placed.size() < tables.size()) {
            List<String> level = tables.stream().filter(table -> !placed.contains(table)
                    && placed.containsAll(references.getOrDefault(table, new HashSet<>()))).collect(Collectors.toList());
            if (level.isEmpty()) {
                level = tables.stream().filter(table -> !placed.contains(table)).collect(Collectors.toList());
            }
            levels.add(level);
            placed.addAll(level);
        }
    }

    public int getTotalLevels() {
        return levels.size();
    }

    public List<String> getLevel(int level) {
        return levels.get(level - 1);
    }
}
