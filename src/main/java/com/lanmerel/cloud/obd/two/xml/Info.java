/*
 * One info element; its whole text content becomes the text field.
 */
package com.lanmerel.cloud.obd.two.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class Info {
    @Text
    public String text;
};
