// Stand-in for the platform's plain entity property: key, caption, kind, and where it is stored.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;
    private final String column;
    private final String table;
    private final String refEntity;

    // kind: text, multilang, amount, decimal, int, long, boolean, date, ref, entry, id, seq, refid, alias;
    // table: the table holding the column; refEntity: the target of a ref, the ref key of a refid, the field an alias names
    public DynamicProperty(String name, String kind, LocaleString displayName, String column, String table, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName;
        this.column = column;
        this.table = table;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public String getTable() {
        return table;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
