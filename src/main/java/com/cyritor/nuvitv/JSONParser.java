/*
 * An empty class with no members.
 */
package com.cyritor.nuvitv;

public class JSONParser {
}
