9 show=0
i 8,3,14,4,/ringk.s,/ringok.s
8 show=1
4 七色环：踩K格选环，踩R/G/B格调色。,3000,false
a
