H 测试村
3 /m1.m,/t1.i
0 2,2
9 R1=0
< 1,d_l,6,2,false,true,/give.s
< 2,d_l,8,2,false,false
a
< 3,d_l,2,7,false,true,/talk.s
< 4,d_l,6,7,false,true,/inn.s
< 5,d_l,10,7,false,true,/duel.s
< 17,d_l,23,10,false,false,/boss.s,/bossok.s
I
