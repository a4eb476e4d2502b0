package com.daltavio.server

/** Connection role. */
enum class Role { HOST, PLAYER, TV, UNKNOWN }
