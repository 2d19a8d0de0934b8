@ 6,true
O 29,true
