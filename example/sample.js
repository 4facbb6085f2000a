var x = 5;
function f(n) {
  var b = n > 1, o = {a: 1, s: "t"}, arr = [1, 2, 3], ja = Java.to(arr, "int[]"), list = new java.util.ArrayList();
  list.add(n);
  print(n, b, o.s, arr.length, ja.length, list.size());
}
f(3);
f(1);
