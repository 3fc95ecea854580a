/*
 * Marker interface with no members, implemented by ForecastStructureEntry.
 */
package com.garrorel.app.models.data.structure

interface IStructureEntry
