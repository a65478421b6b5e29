INSERT INTO demo_social_domain (domain_id, domain_title, domain_address) VALUES (1, 'Facebook', 'facebook.com');
INSERT INTO demo_social_domain (domain_id, domain_title, domain_address) VALUES (2, 'Instagram', 'instagram.com');
INSERT INTO demo_social_domain (domain_id, domain_title, domain_address) VALUES (3, 'TikTok', 'tiktok.com');
INSERT INTO demo_social_domain (domain_id, domain_title, domain_address) VALUES (4, 'YouTube', 'youtube.com');
