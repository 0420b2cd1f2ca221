// Stand-in for the platform's amount property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name, LocaleString displayName, String column, String table) {
        super(name, "amount", displayName, column, table, null);
    }
}
