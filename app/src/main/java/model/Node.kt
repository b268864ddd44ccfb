package model

/** Something a renderer turns into text. */
interface Node
