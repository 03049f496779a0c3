1|Phở Hòa Pasteur|260C Pasteur, Quận 3|Phở bò|7060|7020
1|Nhà hàng Ngon|160 Pasteur, Quận 1|Món ăn ba miền|7670|8030
1|Cơm tấm Ba Ghiền|84 Đặng Văn Ngữ, Phú Nhuận|Cơm tấm sườn|5450|6250
2|Khách sạn Rex|141 Nguyễn Huệ, Quận 1||8100|8400
2|Khách sạn Continental|132 Đồng Khởi, Quận 1|Khách sạn cổ|8250|8320
2|Khách sạn Majestic|1 Đồng Khởi, Quận 1||8580|8800
3|Bệnh viện Chợ Rẫy|201B Nguyễn Chí Thanh, Quận 5||3970|10200
3|Bệnh viện Từ Dũ|284 Cống Quỳnh, Quận 1|Phụ sản|6650|9150
4|Trường Lê Hồng Phong|235 Nguyễn Văn Cừ, Quận 5||6200|9750
4|Đại học Bách khoa|268 Lý Thường Kiệt, Quận 10||3800|8750
5|Ngân hàng Vietcombank|5 Công trường Mê Linh, Quận 1||8550|8350
6|Chợ Bến Thành|Lê Lợi, Quận 1|Chợ trung tâm|7810|8780
6|Chợ Bình Tây|57A Tháp Mười, Quận 6||3100|11030
8|Nhà thờ Đức Bà|1 Công xã Paris, Quận 1|Nhà thờ chính tòa|7900|8020
8|Dinh Độc Lập|135 Nam Kỳ Khởi Nghĩa, Quận 1||7530|8300
8|Bưu điện Thành phố|2 Công xã Paris, Quận 1||8000|8000
7|Cây xăng Petrolimex|Điện Biên Phủ, Bình Thạnh||9000|5900
