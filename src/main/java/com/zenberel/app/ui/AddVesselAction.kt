/*
 * Forwards a pair code and an optional name to Repo.addVessel and returns its string.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo

private suspend fun addVesselAction(pairCode: String, name: String?): String = Repo.addVessel(pairCode, name)
