package com.selvirio.stratusphere.dao.impl.jdbc;

import java.util.List;

/**
 * A where clause with its parameters and their SQL types.
 */
public class JdbcQueryArguments {
    private String whereClause;
    private List<Object> parameters;
    private List<Integer> parameterTypes;

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    public List<Integer> getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(List<Integer> parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    /**
     * @return The parameters as an array, null if none.
     */
    public Object[] getParametersArray() {
        // Null only when parameters was never set. getQueryArguments() always sets a list, which
        // gives an empty array when there are no conditions.
        return parameters != null ? parameters.toArray() : null;
    }

    /**
     * @return The SQL types as an array, null if none.
     */
    public int[] getParameterTypesArray() {
        // Unboxes each type code, so [Types.INTEGER, Types.VARCHAR] becomes {4, 12}. A null
        // element throws NullPointerException.
        return parameterTypes != null ? parameterTypes.stream().mapToInt(Integer::intValue).toArray() : null;
    }
}
