/*
 * Root of update.xml: an id attribute plus one required infos element listing Info texts.
 */
package com.lanmerel.cloud.obd.two.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Versions {
    @Attribute
    public String id;
    @Element
    public Infos infos;
};
