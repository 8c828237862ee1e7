/*
 * Holds one setting: key, group, type, resource ids for label and description, a default and a
 * current value, and the owning manager. Values pass validateValue before they are stored, and the
 * save variants hand persistence to the manager, which writes every parameter, not just this one.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ParameterStore.Option2;
import com.torrofen.printhandutils.settings.ParameterStore.Parameter;
import com.torrofen.printhandutils.settings.ParameterStore.ValueType;

import java.util.ArrayList;
import java.util.List;

public class BasicParameter implements Parameter {
    protected String key;
    protected Option2 group;
    protected ValueType type;
    /**
     * Resolved through the manager's resources on each getLabel or getDescription call.
     */
    protected int labelResId;
    protected int descriptionResId;
    protected Object defaultValue;
    protected Object value;
    protected ParameterManager manager;
    protected boolean hidden = false;

    public BasicParameter(String key, Option2 group, ValueType type, int labelResId, int descriptionResId,
            Object defaultValue, ParameterManager manager) {
        this.key = key;
        this.group = group;
        this.type = type;
        this.labelResId = labelResId;
        this.descriptionResId = descriptionResId;
        this.defaultValue = defaultValue;
        // Starting equal to the default makes a fresh parameter count as unset for the manager's
        // getInt and getString.
        this.value = defaultValue;
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return key;
    }
    
    @Override
    public Option2 getGroup() {
        return group;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getLabel() {
        return manager.resources.getString(labelResId);
    }

    @Override
    public String getDescription() {
        return manager.resources.getString(descriptionResId);
    }

    @Override
    public List<Object> getOptions() {
        // A fresh empty list on every call; only EnumParameter supplies options.
        return new ArrayList<Object>();
    }
    
    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setValue(Object newValue) {
        // Validation runs first, so a rejected value throws IllegalArgumentException and leaves
        // the old value in place.
        validateValue(newValue);
        this.value = newValue;
    }

    @Override
    public void setValueAndSave(Object newValue) {
        setValue(newValue);
        manager.save();
    }

    @Override
    public void resetValue() {
        this.value = defaultValue;
    }

    @Override
    public void resetAndSave() {
        // Saves only when the value actually changes; defaultValue must be non-null or equals
        // throws NullPointerException.
        if (!defaultValue.equals(value)) {
            this.value = defaultValue;
            manager.save();
        }
    }
    
    @Override
    public void setDefaultValue(Object newDefaultValue) {
        if (!this.defaultValue.equals(newDefaultValue)) {
            // A value still at the old default follows the new one and is saved: default 10, value
            // 10, new default 20 gives value 20; with value 15 only the default becomes 20 and
            // nothing is written.
            if (value.equals(this.defaultValue)) {
                validateValue(newDefaultValue);
                this.defaultValue = newDefaultValue;
                setValueAndSave(newDefaultValue);
            } else {
                validateValue(newDefaultValue);
                this.defaultValue = newDefaultValue;
            }
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    protected void validateValue(Object newValue) {
        // STRING_ENUM has no branch here, so any value passes this method; EnumParameter adds its
        // own check.
        if (type == ValueType.INTEGER) {
            if (!(newValue instanceof Integer)) {
                throw new IllegalArgumentException("newValue must be Integer");
            }
        } else if (type == ValueType.FLOAT) {
            if (!(newValue instanceof Float)) {
                throw new IllegalArgumentException("newValue must be Float");
            }
        } else if (type == ValueType.STRING) {
            if (!(newValue instanceof String)) {
                throw new IllegalArgumentException("newValue must be String");
            } else if (!((String) newValue).matches("[a-zA-Z0-9]+")) {
                throw new IllegalArgumentException("newValue contains illegal characters");
            }
        } else if (type == ValueType.BOOLEAN) {
            if (!(newValue instanceof Boolean)) {
                throw new IllegalArgumentException("newValue must be Boolean");
            }
        }
    }

}
