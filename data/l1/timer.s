: 300,true
4 倒计时开始！,1500,false
