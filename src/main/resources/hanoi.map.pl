1|Phở Thìn|13 Lò Đúc, Hai Bà Trưng|Phở bò tái lăn|7700|8250
1|Bún chả Hương Liên|24 Lê Văn Hưu, Hai Bà Trưng||7350|8200
1|Chả cá Lã Vọng|14 Chả Cá, Hoàn Kiếm||6850|6550
2|Khách sạn Metropole|15 Ngô Quyền, Hoàn Kiếm|Khách sạn 5 sao|7600|7440
2|Khách sạn Daewoo|360 Kim Mã, Ba Đình||3800|6900
3|Bệnh viện Bạch Mai|78 Giải Phóng, Đống Đa||6100|9900
3|Bệnh viện Việt Đức|40 Tràng Thi, Hoàn Kiếm||6650|7200
4|Đại học Quốc gia Hà Nội|144 Xuân Thủy, Cầu Giấy||2200|6200
4|Trường Chu Văn An|10 Thụy Khuê, Tây Hồ||5300|5500
5|Ngân hàng Nhà nước|49 Lý Thái Tổ, Hoàn Kiếm||7500|7350
6|Chợ Đồng Xuân|Đồng Xuân, Hoàn Kiếm|Chợ lớn nhất phố cổ|6950|6150
8|Hồ Gươm|Hoàn Kiếm|Hồ Hoàn Kiếm|7220|7130
8|Văn Miếu|58 Quốc Tử Giám, Đống Đa|Trường đại học đầu tiên|5550|7250
8|Lăng Chủ tịch Hồ Chí Minh|Quảng trường Ba Đình||5470|6320
8|Nhà hát Lớn|1 Tràng Tiền, Hoàn Kiếm||7770|7570
7|Cây xăng Kim Liên|Đào Duy Anh, Đống Đa||6050|9300
