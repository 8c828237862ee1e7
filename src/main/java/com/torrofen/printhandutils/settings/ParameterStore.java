/*
 * Declares the settings contract: Parameter describes one typed, grouped setting with a current
 * and a default value, and the outer methods reach parameters by key or by group value.
 * ParameterManager implements the store and BasicParameter implements Parameter.
 */
package com.torrofen.printhandutils.settings;

import java.util.Collection;
import java.util.List;

public interface ParameterStore {

    /**
     * ParameterManager writes these names into its settings file and matches them on load, so
     * renaming a constant makes stored entries of that type be discarded.
     */
    enum ValueType {INTEGER, STRING, FLOAT, BOOLEAN, STRING_ENUM}

    interface Option2 {
        String getLabel();
        /**
         * The string that getParametersByGroup and resetGroup compare against their group
         * argument.
         */
        String getValue();
    }

    interface Parameter {
        String getKey();
        Option2 getGroup();
        ValueType getType();
        Object getValue();
        Object getDefaultValue();
        String getLabel();
        String getDescription();
        List<Object> getOptions();
        boolean isHidden();
        void setValue(Object newValue);
        void resetValue();
        void setValueAndSave(Object newValue);
        void resetAndSave();
        void setDefaultValue(Object newDefaultValue);
        void setHidden(boolean hidden);
    }

    String getString(String key, String def);
    int getInt(String key, int def);
    void setValue(String key, Object value);
    Option2[] getGroups();
    void resetGroup(String group);
    Collection<Parameter> getParametersByGroup(String group);
    void setHidden(String key, boolean hidden);

}
