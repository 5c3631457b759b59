# Pairs of colours: every pixel of the first takes the second.
0x808080 0xD02020
