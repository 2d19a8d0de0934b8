9 show=1
k 1
8 ctr=1
a
