// Stand-in for the platform's multi-language property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, LocaleString displayName, String column, String table) {
        super(name, "multilang", displayName, column, table, null);
    }
}
