/*
 * Stand-in of the platform's property metadata interface.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
