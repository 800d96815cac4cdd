/*
 * Wraps the required inline list of Lang entries that an Areaserver carries.
 */
package com.lanmerel.cloud.obd.two.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Language {
    @ElementList(inline=true,required=true)
    public List<Lang> lang;
};
