/*
 * An empty class with no members and no declared supertype.
 */
package com.garrorel.app.components.translater

class Parcer
