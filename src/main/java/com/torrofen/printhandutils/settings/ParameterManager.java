/*
 * Keeps named parameters in registration order and persists them to one XML file at filePath.
 * Callers register parameters, then call load, which applies stored values whose key is registered
 * and whose type parses, and rewrites the whole file whenever anything was skipped, missing or
 * unreadable. Every parameter save goes through save, which writes all parameters at once; getInt
 * and getString return the caller's fallback unless the value differs from the registered default.
 */
package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import com.torrofen.printhandutils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParameterManager implements ParameterStore {

    protected Resources resources;
    /**
     * Registration order fixes the order of group listings and of entries in the saved file;
     * registering a key twice replaces the earlier parameter.
     */
    private Map<String, Parameter> parameters;
    private String filePath;
    private Option2[] groups;
    
    public ParameterManager(String filePath, Resources resources, Option2[] groups) {
        this.filePath = filePath;
        this.resources = resources;
        this.groups = groups;
        parameters = new LinkedHashMap<String, Parameter>();
    }
    
    public void addParameter(String key, Option2 group, ValueType type, int labelResId, int descriptionResId,
            Object defaultValue) {
        parameters.put(key, new BasicParameter(key, group, type, labelResId, descriptionResId, defaultValue, this));
    }

    public void addEnumParameter(String key, List<String> values, Option2 group, int labelResId, int descriptionResId,
            Object defaultValue) {
        parameters.put(key, new EnumParameter(key, values, group, labelResId, descriptionResId, defaultValue, this));
    }

    public void load() {
        Set<String> loadedParameters = new HashSet<String>();
        boolean save = false;
        File file = new File(filePath);
        try {
            // Exactly one parameters element is expected; zero or several leave current values
            // untouched and force a rewrite.
            NodeList parametersElements = XmlUtils.parse(file).getElementsByTagName("parameters");
            if (parametersElements.getLength() == 1) {
                NodeList parameterElements = parametersElements.item(0).getChildNodes();
                for (int index = 0; index < parameterElements.getLength(); index++) {
                    if (parameterElements.item(index).getNodeType() == Element.ELEMENT_NODE) {
                        String key = XmlUtils.getText((Element) parameterElements.item(index), "key");
                        // Entries for unregistered keys are skipped and set save, so the rewrite,
                        // which lists registered keys only, drops them.
                        if (!parameters.containsKey(key)) {
                            save = true;
                            continue;
                        }
                        String type = XmlUtils.getText((Element) parameterElements.item(index), "type");
                        String value = XmlUtils.getText((Element) parameterElements.item(index), "value");
                        // The type stored in the file picks the parser, not the registered type;
                        // an entry marked INTEGER for a STRING parameter makes setValue throw,
                        // which lands in the catch below.
                        if ("INTEGER".equals(type)) {
                            parameters.get(key).setValue(Integer.parseInt(value));
                        } else if ("FLOAT".equals(type)) {
                            parameters.get(key).setValue(Float.parseFloat(value));
                        } else if ("STRING".equals(type)) {
                            // Same alphanumeric rule as BasicParameter, checked here so a bad
                            // string is skipped instead of ending the loop.
                            if (value.matches("[a-zA-Z0-9]+")) {
                                parameters.get(key).setValue(value);
                            } else {
                                save = true;
                                continue;
                            }
                        } else if ("BOOLEAN".equals(type)) {
                            parameters.get(key).setValue(Boolean.parseBoolean(value));
                        } else if ("STRING_ENUM".equals(type)) {
                            Parameter parameter = parameters.get(key);
                            if (parameter != null) {
                                if (parameter.getOptions().contains(value)) {
                                    parameter.setValue(value);
                                } else {
                                    save = true;
                                    continue;
                                }
                            } else {
                                save = true;
                            }
                        } else {
                            save = true;
                            continue;
                        }
                        // Only keys whose value was applied are recorded; any registered key
                        // absent from this set forces the save below.
                        loadedParameters.add(key);
                    }
                }
            } else {
                save = true;
            }
        } catch (Exception e) {
            // A missing file, a parse error or a thrown number or validation error ends the loop
            // early; values applied before it stay, and the rewrite stores the current values.
            save = true;
        }
        for (String key : parameters.keySet()) {
            if (!loadedParameters.contains(key)) {
                save = true;
                break;
            }
        }
        if (save) {
            save();
        }
    }
    
    @Override
    public Option2[] getGroups() {
        return groups;
    }
    
    @Override
    public Collection<Parameter> getParametersByGroup(String group) {
        List<Parameter> result = new ArrayList<Parameter>();
        for (Parameter parameter : parameters.values()) {
            if (group.equals(parameter.getGroup().getValue())) {
                result.add(parameter);
            }
        }
        return Collections.unmodifiableList(result);        
    }

    @Override
    public int getInt(String key, int def) {
        Parameter parameter = parameters.get(key);
        if (parameter != null && parameter.getType().equals(ValueType.INTEGER)
                && !parameter.getValue().equals(parameter.getDefaultValue())) {
            return (Integer) parameter.getValue();
        } else {
            return def;
        }
    }

    @Override
    public String getString(String key, String def) {
        Parameter parameter = parameters.get(key);
        if (parameter != null && (parameter.getType().equals(ValueType.STRING) 
                || parameter.getType().equals(ValueType.STRING_ENUM))
                && !parameter.getValue().equals(parameter.getDefaultValue())) {
            return (String) parameter.getValue();
        } else {
            return def;
        }
    }

    @Override
    public void resetGroup(String group) {
        // Resets values in memory only, then writes the file once for the whole group.
        for (Parameter parameter : parameters.values()) {
            if (parameter.getGroup().getValue().equals(group)) {
                parameter.resetValue();
            }
        }
        save();
    }

    @Override
    public void setValue(String key, Object value) {
        if (parameters.containsKey(key)) {
            // Changes the parameter's default rather than its value; the value follows only while
            // it still equals the old default, and unknown keys are ignored.
            parameters.get(key).setDefaultValue(value);
        }
    }

    @Override
    public void setHidden(String key, boolean hidden) {
        if (parameters.containsKey(key)) {
            parameters.get(key).setHidden(hidden);
        }
    }

    protected void save() {
        try {
            Document document = XmlUtils.newDocument();
            Element parametersElement = document.createElement("parameters");
            document.appendChild(parametersElement);
            for (Parameter parameter : parameters.values()) {
                Element parameterElement = XmlUtils.addElement(parametersElement, "parameter");
                XmlUtils.addTextElement(parameterElement, "key", parameter.getKey());
                XmlUtils.addTextElement(parameterElement, "type", parameter.getType().toString());
                // Values are written with toString, e.g. Float 1.5 as "1.5" and Boolean true as
                // "true", which the parser load picks for each type name reads back.
                XmlUtils.addTextElement(parameterElement, "value", parameter.getValue().toString());
            }
            XmlUtils.write(document, new File(filePath));
        } catch (Exception e) {
            // A failed write is only printed; callers are not told.
            e.printStackTrace();
        }
    }
    
}
