package com.zenberel.app.ui

/**
 * One attention item. [action] is an optional action label; [onAction] runs when it is chosen.
 */
private data class Attention(
    val title: String,
    val detail: String,
    val action: String? = null,
    val onAction: () -> Unit = {},
)
