/*
 * Team's name, id and code; toString returns only the name for display.
 */
package com.obnenix.general;

public class MyTeamTeam {
    public String name;
    public String id;
    public String code;

    @Override
    public String toString() {
        return name;
    }
}
