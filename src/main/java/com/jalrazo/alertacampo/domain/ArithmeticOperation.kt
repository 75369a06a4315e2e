/*
 * Lists three arithmetic operations, each pairing a display symbol with a verification method
 * name.
 */
package com.jalrazo.alertacampo.domain

enum class ArithmeticOperation(val symbol: String, val verificationMethod: String) {
    ADDITION("+", "addition"),
    SUBTRACTION("−", "subtraction"),
    MULTIPLICATION("×", "multiplication"),
}
