/*
 * Holds an arithmetic question with its prompt text and checks typed replies; random picks an
 * operation evenly and sizes operands so answers fall in 1..20.
 */
package com.jalrazo.alertacampo.domain

import kotlin.random.Random

data class PresenceChallenge(
    val left: Int,
    val right: Int,
    val operation: ArithmeticOperation = ArithmeticOperation.ADDITION,
) {
    val answer: Int
        get() = when (operation) {
            ArithmeticOperation.ADDITION -> left + right
            ArithmeticOperation.SUBTRACTION -> left - right
            ArithmeticOperation.MULTIPLICATION -> left * right
        }
    val prompt: String
        get() = "$left ${operation.symbol} $right ="

    fun isCorrect(input: String): Boolean {
        // Surrounding whitespace is ignored, and text that is not an integer counts as wrong
        // instead of throwing.
        val value = input.trim().toIntOrNull() ?: return false
        return value == answer
    }

    companion object {
        fun random(random: Random = Random.Default): PresenceChallenge =
            when (ArithmeticOperation.entries.random(random)) {
                ArithmeticOperation.ADDITION -> {
                    val left = random.nextInt(1, 20)
                    // Right stays below 21 - left, so the sum is at most 20; left 19 forces right
                    // 1.
                    val right = random.nextInt(1, 21 - left)
                    PresenceChallenge(left, right, ArithmeticOperation.ADDITION)
                }
                ArithmeticOperation.SUBTRACTION -> {
                    val left = random.nextInt(2, 21)
                    // Right stays below left, so the difference is at least 1.
                    val right = random.nextInt(1, left)
                    PresenceChallenge(left, right, ArithmeticOperation.SUBTRACTION)
                }
                ArithmeticOperation.MULTIPLICATION -> {
                    val left = random.nextInt(2, 6)
                    // Right runs up to 20 / left, so the product is at most 20; left 5 allows
                    // right 2..4.
                    val right = random.nextInt(2, 20 / left + 1)
                    PresenceChallenge(left, right, ArithmeticOperation.MULTIPLICATION)
                }
            }
    }
}
