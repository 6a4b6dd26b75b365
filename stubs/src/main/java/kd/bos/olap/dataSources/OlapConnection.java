// Stand-in for the host platform's OLAP server: a connection to one cube (catalog). The server's cubes are
// held in memory; a cell is a member of each of the cube's dimensions and the values of its measures.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapConnection implements AutoCloseable {
    private static final Map<String, List<Cell>> CUBES = new ConcurrentHashMap<>();

    private final String catalog;
    private boolean open;

    public OlapConnection(String catalog) {
        this.catalog = catalog;
    }

    public void Open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public String getCatalog() {
        return catalog;
    }

    /** Writes one cell of the cube: its members by dimension and a measure's value (replacing the value there). */
    public void save(Map<String, String> members, String measure, Object value) {
        List<Cell> cells = CUBES.computeIfAbsent(catalog, k -> new ArrayList<>());
        synchronized (cells) {
            for (Cell cell : cells) {
                if (cell.members.equals(members)) {
                    cell.measures.put(measure, value);
                    return;
                }
            }
            Cell cell = new Cell(new LinkedHashMap<>(members));
            cell.measures.put(measure, value);
            cells.add(cell);
        }
    }

    List<Cell> cells() {
        List<Cell> cells = CUBES.get(catalog);
        if (cells == null) {
            return new ArrayList<>();
        }
        synchronized (cells) {
            return new ArrayList<>(cells);
        }
    }

    static final class Cell {
        final Map<String, String> members;
        final Map<String, Object> measures = new LinkedHashMap<>();

        Cell(Map<String, String> members) {
            this.members = members;
        }
    }
}
