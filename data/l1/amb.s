n 20
4 震动,1500,false
o 5,5,true
4 雷达,2000,false
o 0,0,false
p 60,120,true
4 夜色与月亮,3000,false
p 0,0,false
P true
4 黑暗中的光圈,3000,false
P false
{ 10
4 闪光,1500,false
s
4 粒子,2000,false
T /t1.o
4 音乐,3000,false
_
4 音乐停止,1500,false
