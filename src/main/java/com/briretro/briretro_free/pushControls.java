/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.briretro.briretro_free;

public class pushControls {

}
