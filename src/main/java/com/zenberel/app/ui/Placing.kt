/*
 * Three placement states, visible only within this file.
 */
package com.zenberel.app.ui

private enum class Placing { NONE, MARKER, ANCHOR }
