package com.daltavio.server

/**
 * Estado por-conexión que el servidor mantiene en memoria.
 */
class ClientContext(
    val role: Role,
    var playerId: String? = null,
    var nickname: String?  = null,
    var lang: WordList.Lang = WordList.Lang.SPANISH
)
