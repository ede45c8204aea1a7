package com.calnovex.opcua;

import com.calnovex.opcua.Enums.BuiltinType;

/**
 * Method argument meta verisi.
 *
 * @param name        argument adı
 * @param description argument açıklaması
 * @param dataType    argument veri tipi (NodeId string)
 * @param builtInType builtin enum; null ise {@link BuiltinType#Null}
 * @param valueRank   argument value rank'ı
 */
public record MethodArgument(
        String name,
        String description,
        String dataType,
        BuiltinType builtInType,
        int valueRank) {
    /**
     * Only builtInType is defaulted, so name and dataType may stay null.
     */
    public MethodArgument {
        if (builtInType == null) builtInType = BuiltinType.Null;
    }

    /**
     * dataType wins over builtInType. For example, "speed" with no dataType, Double and rank -1
     * prints "speed : Double (rank=-1)".
     */
    @Override public String toString() {
        return name + " : " + (dataType != null ? dataType : builtInType)
                + " (rank=" + valueRank + ")";
    }
}
