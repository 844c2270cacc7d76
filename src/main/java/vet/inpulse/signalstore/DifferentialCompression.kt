package vet.inpulse.signalstore

/**
 * Difference coding: the first output is the first input, every next output is input[i] - input[i - 1].
 *
 * Element i is read at `inputOffset + i * (inputGap + 1)` and written at `outputOffset + i * (outputGap + 1)`.
 */
fun differentialCompressLongs(
    input: LongArray,
    output: LongArray,
    inputOffset: Int = 0,
    outputOffset: Int = 0,
    inputGap: Int = 0,
    outputGap: Int = 0,
    length: Int = input.size - inputOffset,
) {
    var previous = 0L
    for (i in 0 until length) {
        val value = input[inputOffset + i * (inputGap + 1)]
        output[outputOffset + i * (outputGap + 1)] = value - previous
        previous = value
    }
}

/**
 * Inverse of [differentialCompressLongs]: the running sum of the differences.
 */
fun differentialDecompressLongs(
    input: LongArray,
    output: LongArray,
    inputOffset: Int = 0,
    outputOffset: Int = 0,
    inputGap: Int = 0,
    outputGap: Int = 0,
    length: Int = input.size - inputOffset,
) {
    var sum = 0L
    for (i in 0 until length) {
        sum += input[inputOffset + i * (inputGap + 1)]
        output[outputOffset + i * (outputGap + 1)] = sum
    }
}
