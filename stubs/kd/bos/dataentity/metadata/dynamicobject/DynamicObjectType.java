// Stand-in for the platform's runtime entity type: entity number, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name, String alias, LocaleString displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
    }

    public void addProperty(DynamicProperty p) {
        properties.add(p);
        byName.put(p.getName(), p);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String name) {
        return byName.get(name);
    }

    public DynamicProperty property(String name) {
        return byName.get(name);
    }
}
