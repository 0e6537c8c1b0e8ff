package model

/** What the support case upload form sends: the case number and its access code. */
data class TroubleshootingUploadRequest(val caseNumber: String, val accessCode: String)
