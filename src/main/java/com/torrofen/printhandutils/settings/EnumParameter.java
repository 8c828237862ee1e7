/*
 * Limits a STRING_ENUM parameter to a fixed list of strings, which getOptions exposes and
 * validateValue enforces; ParameterManager's load checks enum values from the file against the
 * same list.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ParameterStore.Option2;
import com.torrofen.printhandutils.settings.ParameterStore.ValueType;

import java.util.List;

public class EnumParameter extends BasicParameter {
        
    private List<String> values;

    public EnumParameter(String key, List<String> values, Option2 group, int labelResId, int descriptionResId,
            Object defaultValue, ParameterManager manager) {
        super(key, group, ValueType.STRING_ENUM, labelResId, descriptionResId, defaultValue, manager);
        this.values = values;
    }

    @Override
    public List<Object> getOptions() {
        // Returns the constructor's list itself, viewed as List<Object> without copying.
        return (List<Object>) (List<?>) values;
    }

    @Override
    protected void validateValue(Object newValue) {
        // The base check does nothing for STRING_ENUM, so membership in values is the only rule
        // here.
        super.validateValue(newValue);
        if (!(newValue instanceof String)) {
            throw new IllegalArgumentException("newValue must be String");
        } else if (!values.contains(newValue)) {
            throw new IllegalArgumentException("newValue must be one of defined values");
        }
    }
    
}
