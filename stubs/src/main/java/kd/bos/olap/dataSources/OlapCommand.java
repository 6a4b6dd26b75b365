// Stand-in for the host platform's OLAP server: runs a select on the connection's cube. The cells that pass
// the filters are summed per combination of the selected dimensions' members; each row holds the measures,
// in the order selected, then the members.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {
    private final OlapConnection connection;
    private final SelectCommandInfo info;

    public OlapCommand(OlapConnection connection, SelectCommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    /**
     * The metadata builder is not used in this stub: members come back as the strings saved in the
     * cube, while the platform's reader uses the builder to read each member it returns.
     */
    public OlapDataReader executeReader(StringMetadataBuilder metadataBuilder) {
        if (!connection.isOpen()) {
            throw new IllegalStateException("OLAP connection to " + connection.getCatalog() + " is not open");
        }
        Map<List<String>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (OlapConnection.Cell cell : connection.cells()) {
            if (!passes(cell)) {
                continue;
            }
            List<String> key = new ArrayList<>();
            for (String dim : info.getDims()) {
                key.add(cell.members.get(dim));
            }
            BigDecimal[] values = sums.computeIfAbsent(key, k -> new BigDecimal[info.getMeasures().size()]);
            for (int i = 0; i < values.length; i++) {
                Object value = cell.measures.get(info.getMeasures().get(i));
                if (value != null) {
                    BigDecimal number = new BigDecimal(value.toString());
                    values[i] = values[i] == null ? number : values[i].add(number);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<String>, BigDecimal[]> entry : sums.entrySet()) {
            Object[] row = new Object[entry.getValue().length + entry.getKey().size()];
            System.arraycopy(entry.getValue(), 0, row, 0, entry.getValue().length);
            for (int i = 0; i < entry.getKey().size(); i++) {
                row[entry.getValue().length + i] = entry.getKey().get(i);
            }
            rows.add(row);
        }
        return new OlapDataReader(rows, info.getMeasures().size() + info.getDims().size());
    }

    private boolean passes(OlapConnection.Cell cell) {
        for (String dim : info.getDims()) {
            if (!cell.members.containsKey(dim)) {
                return false;
            }
        }
        for (Map.Entry<String, Set<String>> filter : info.getFilters().entrySet()) {
            if (!filter.getValue().contains(cell.members.get(filter.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
